/*
 * Stand-in for the support library's LocalBroadcastManager (android.support.v4.content), which no
 * registry serves: broadcasts that stay in this process. Each one reaches the receivers whose
 * IntentFilter matches it, on the main thread, after sendBroadcast has returned.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
  private static final String TAG = "LocalBroadcastManager";
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  /** One manager serves the whole application. */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // Unlike the support class, which keeps its first instance, this builds a new manager for a
    // different application context, dropping registered receivers.
    if (instance == null || instance.appContext != appContext) {
      instance = new LocalBroadcastManager(appContext);
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    registrations.add(new Registration(receiver, filter));
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    for (int i = registrations.size() - 1; i >= 0; i--) {
      if (registrations.get(i).receiver == receiver) {
        registrations.remove(i);
      }
    }
  }

  /** Returns whether any receiver matched; the matched ones get the intent later, if still registered. */
  public boolean sendBroadcast(final Intent intent) {
    final List<Registration> matched = new ArrayList<>();
    synchronized (this) {
      for (Registration registration : registrations) {
        if (registration.filter.match(appContext.getContentResolver(), intent, false, TAG) >= 0) {
          matched.add(registration);
        }
      }
    }
    if (matched.isEmpty()) {
      return false;
    }
    mainHandler.post(new Runnable() {
      @Override public void run() {
        for (Registration registration : matched) {
          if (isRegistered(registration)) {
            registration.receiver.onReceive(appContext, intent);
          }
        }
      }
    });
    return true;
  }

  private synchronized boolean isRegistered(Registration registration) {
    return registrations.contains(registration);
  }
}
