package com.music.AmritMaanSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the services under Robolectric: each service started with an intent is
 * created and given that intent, background work is waited for and the main looper idled, until
 * nothing is left to run.
 */
final class AndroidHost {
    /**
     * Static and always rising, so every start in a test run gets a new id, as stopSelf(startId)
     * needs.
     */
    private static int startId;

    private AndroidHost() {
    }

    static void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            Intent intent;
            // Drains every queued start, including those a service queues while it is created or
            // started.
            while ((intent = application.getNextStartedService()) != null) {
                // Only explicit intents work here: the component's class name is loaded by
                // reflection.
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
            }
            // AsyncTask runs its work one task after another: this marker runs after all of it
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // The 60-second bound turns hung background work into a failure instead of a stuck
            // test.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("background work did not end");
            }
            // Idling the looper runs onPostExecute and onCancelled, which may queue new starts or
            // background work, so the loop ends only when both are empty.
            if (shadowOf(Looper.getMainLooper()).isIdle() && application.peekNextStartedService() == null) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Adds every com.music.AmritMaanSongs.AudioCache.broadcast.* from now on to broadcasts, in the
     * order sent.
     */
    static BroadcastReceiver listen(final List<Intent> broadcasts) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"LOADED", "SAVED", "CANCELLED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE"}) {
            filter.addAction("com.music.AmritMaanSongs.AudioCache.broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }
}
