package com.pelridex.tamilradioshub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts, as Android
 * would, and records the app's local broadcasts.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the receivers earlier tests left with the process-wide LocalBroadcastManager.
     */
    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service of the intent and delivers the intent; an IntentService's queue is run
     * to its end.
     */
    static Service start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().get();
            deliver(service, intent);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void deliver(Service service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Runs every service the app started, and those these start in turn; returns their intents.
     */
    static List<Intent> runStartedServices() {
        List<Intent> started = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(intent);
            start(intent);
        }
        return started;
    }

    /**
     * Runs the main looper until the condition holds, while worker threads do their part.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
