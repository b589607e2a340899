package com.zalveto.akasi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the example: it creates and binds AudioCacheService, runs
 * each service that gets started as Android would (created, started, its worker thread left to
 * finish, destroyed), delivers the local broadcasts and keeps the AudioCache ones.
 */
class Host
{
    static final String EXTRA = "com.zalveto.akasi.extra.";
    static final String BROADCAST = "com.zalveto.akasi.AudioCache.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    private int startId;

    @SuppressWarnings("unchecked")
    Host() {
        // A process of its own: no map registered, no receivers left from an earlier one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run at once on the calling thread, so their results exist when a call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" })
            filter.addAction(BROADCAST + result);
        // A filter without this category would miss broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder gives the test the service object itself, so its methods can be called
        // directly.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        start(action("START"));
    }

    static Intent action(String name) {
        return new Intent("com.zalveto.akasi.AudioCache.action." + name);
    }

    /** Sends the intent to AudioCacheService, then runs what it started. */
    void start(Intent intent) {
        // Each command gets its own start id, counting up from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
    }

    /** Runs every started service, and those that their results start, until none is left. */
    void runStartedServices() {
        // Idling first carries out whatever the command posted, such as starting a service.
        shadowOf(getMainLooper()).idle();
        // Services started while these run join the queue, so the loop stops only when none is
        // left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> worker;
            try {
                worker = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            worker.create().startCommand(0, 1);
            // The worker's queued intents are handled before the service is destroyed.
            shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
            worker.destroy();
            // Broadcasts the worker posted to the main thread arrive only after this idle.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The last AudioCache broadcast with that result, or null. */
    Intent last(String result) {
        // Searching from the end returns the latest broadcast with that result.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(BROADCAST + result)) return broadcasts.get(i);
        return null;
    }
}
