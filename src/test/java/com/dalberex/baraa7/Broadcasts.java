package com.dalberex.baraa7;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Records the app's local broadcasts of the given actions, and plays Android's part for the
 * services that the code starts.
 */
final class Broadcasts extends BroadcastReceiver {
  /**
   * A copy-on-write list, so iterating in find never meets a concurrent modification when tests
   * remove or clear entries.
   */
  final List<Intent> received = new CopyOnWriteArrayList<>();

  Broadcasts(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Without CATEGORY_DEFAULT the filter would not match broadcasts that carry that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  @Override public void onReceive(Context context, Intent intent) {
    received.add(intent);
  }

  /** Runs the main looper until a broadcast of the action has come, and returns it. */
  Intent await(String action) {
    // Gives up after 10 seconds.
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      Intent intent = find(action);
      if (intent != null) {
        return intent;
      }
      pause();
    }
    fail("no broadcast " + action);
    return null;
  }

  /** The first broadcast of the action that has come by now, or null. */
  Intent find(String action) {
    // LocalBroadcastManager delivers through the main looper, so pending broadcasts arrive only
    // when it is idled.
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent : received) {
      if (action.equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }

  /** Waits until the code has asked Android to start the service, then starts it with its intent. */
  static <T extends Service> T startRecorded(Class<T> serviceClass) {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
      // Newest first, so a service started more than once is run with its latest intent.
      for (int i = started.size() - 1; i >= 0; i--) {
        Intent intent = started.get(i);
        if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
          // Robolectric records startService calls without running the service, so the service is
          // built here with the recorded intent.
          return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        }
      }
      pause();
    }
    throw new AssertionError(serviceClass.getSimpleName() + " was not started");
  }

  private static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
