package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric only records: it starts the services the app starts, one
 * instance each as Android keeps them, hands bound clients the real binders of AudioService and
 * AudioCacheService, and runs AsyncTasks and IntentService work until the app is quiet.
 */
final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final PausedExecutorService tasks = new PausedExecutorService();
    private static int startId;

    private Host() {
    }

    /** Call before the first screen starts: the bound services are created as binding would. */
    static void start() {
        running.clear();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** The running instance of a service, created now if it isn't running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Destroys a running service, as the system does when it is stopped. */
    static void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs the main looper, delivers every started service intent, waits for IntentService work
     * and AsyncTasks, and repeats until nothing is left to do.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 500; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (tasks.runAll() == 0 && !idleWorkers()) {
                ShadowLooper.idleMainLooper();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    private static void deliver(Intent intent) {
        if (isBindIntent(intent)) {
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            running.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idleWorkers();
    }

    /**
     * Robolectric records a bindService call as a start too, and Android doesn't start a service
     * it binds: the intents the screens bind with (AudioService's START, AudioCacheService's plain
     * intent) are not delivered.
     */
    private static boolean isBindIntent(Intent intent) {
        String type = intent.getComponent().getClassName();
        return (AudioService.class.getName().equals(type)
                && AudioService.ACTION_START.equals(intent.getAction()))
                || (AudioCacheService.class.getName().equals(type) && intent.getAction() == null);
    }

    /** Waits for the IntentServices' workers; ends those that stopped themselves. */
    private static boolean idleWorkers() {
        boolean worked = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry :
                new HashMap<>(running).entrySet()) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    worked = true;
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    stop(service.getClass());
                    worked = true;
                }
            }
        }
        return worked;
    }
}
