/*
 * Robolectric records started services instead of running them. settle() therefore drains those
 * intents into deliver(), which keeps one ServiceController across starts, the way Android keeps
 * one instance. The worker looper named "cm-presence" is idled together with the main looper. The
 * loop repeats while running either of them queues new service starts.
 */
package com.evvalin.classroommonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Plays Android's part for the app in Robolectric: hands each intent that the app starts to
 * StudentPresenceService, destroys the service once it stops itself, and lets the presence
 * worker thread and the main thread run what is due.
 */
public final class RobolectricHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no instance exists. AppStart and the tests read it to detect that presence has
     * stopped.
     */
    public ServiceController<StudentPresenceService> presence;
    /**
     * Rises by one with each delivered intent, like the system's start ids.
     */
    private int startId;

    /** Runs what is due now, on every thread of the app, until nothing more is started. */
    public void settle() {
        // A do-while loop, because idling a looper can start the service again, for example with a
        // stop request.
        do {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                deliver(i);
            }
            idleWorker();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Lets the app's clock run on by {@code d}, then settles. */
    public void advance(Duration d) {
        // idleFor runs the tasks that come due within d. settle() then handles any starts they
        // caused.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        settle();
    }

    /** The text of the notification with this id, or null where none is shown. */
    public String notificationText(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // String.valueOf turns a notification without text into "null".
        return n != null ? String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)) : null;
    }

    /** The text of the status view that StudentActivity shows. */
    public static String screenText(Activity a) {
        // Assumes the first child of the content view is the TextView that StudentActivity sets.
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private void deliver(Intent i) {
        // Intents for any other component are dropped.
        if (!StudentPresenceService.class.getName().equals(i.getComponent().getClassName())) return;
        if (presence == null) {
            // The instance is created only once; later intents go to the same service.
            presence = Robolectric.buildService(StudentPresenceService.class, i).create();
        }
        presence.withIntent(i).startCommand(0, ++startId);
        // The worker is idled before destroy, so work the service queued while stopping still
        // runs. The presence tests rely on this to see the final offline heartbeat.
        if (shadowOf(presence.get()).isStoppedBySelf()) {
            idleWorker();
            presence.destroy();
            presence = null;
        }
    }

    private static void idleWorker() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // Skips threads that have ended, and loopers on threads with any other name.
            if ("cm-presence".equals(l.getThread().getName()) && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
    }
}
