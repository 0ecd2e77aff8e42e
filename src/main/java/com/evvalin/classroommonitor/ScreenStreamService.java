/*
 * Tracks in a static flag whether an instance exists between onCreate and onDestroy. Other classes
 * can then ask whether it runs, or stop it, without binding to it.
 */
package com.evvalin.classroommonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Live screen streaming to the Teacher console. Nothing in the app starts it yet; presence asks
 * whether it runs and stops it.
 */
public class ScreenStreamService extends Service {
    /**
     * volatile, so a thread other than the one running onCreate/onDestroy sees the change.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ScreenStreamService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy(), so the flag is already false while teardown runs.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
