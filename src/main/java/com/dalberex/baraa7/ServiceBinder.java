package com.dalberex.baraa7;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it gives the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * A bound client casts onBind's result to this type to reach the service.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
