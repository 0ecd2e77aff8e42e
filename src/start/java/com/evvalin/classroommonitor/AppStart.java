/*
 * Runs a loop once per second. Each pass settles the app and snapshots the screen and both
 * notifications, printing only when the snapshot changes. It then sleeps one real second and moves
 * Robolectric's clock on by one second, so the app's timers fire at about wall-clock pace. The
 * portal is stopped in finally, even when the loop throws.
 */
package com.evvalin.classroommonitor;

import android.app.Activity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;

/**
 * The README's start: the app in Robolectric against the portal stand-in, in real time. Prints
 * what the screen and the presence notification show whenever it changes, until presence stops
 * or -Dseconds have passed. -Drole=teacher starts TeacherActivity instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        boolean teacher = "teacher".equalsIgnoreCase(System.getProperty("role", "student"));
        // Defaults to 600. The loop runs for t = 0 through seconds inclusive.
        long seconds = Long.getLong("seconds", 600);
        PortalStub portal = new PortalStub(new File(System.getProperty("portal.files", "target/portal-files")));
        RobolectricHost host = new RobolectricHost();
        Class<? extends StudentActivity> start = teacher ? TeacherActivity.class : StudentActivity.class;
        // setup() runs onCreate, which registers the receiver and asks for the service. The
        // service itself only starts when host.settle() delivers its intent.
        Activity screen = Robolectric.buildActivity(start).setup().get();
        String last = "";
        try {
            for (long t = 0; t <= seconds; t++) {
                host.settle();
                // A missing notification prints as "null".
                String shown = "screen: " + RobolectricHost.screenText(screen).replace('\n', ' ')
                        + " | notification: " + host.notificationText(4201)
                        + " | update: " + host.notificationText(4202);
                if (!shown.equals(last)) {
                    System.out.println("[" + t + " s] " + shown);
                    last = shown;
                }
                // The host sets presence to null once the service has stopped itself and been
                // destroyed.
                if (host.presence == null) {
                    System.out.println("Presence stopped.");
                    return;
                }
                // The real sleep sets the pace. Without advance(), work posted with a delay would
                // never come due on the paused clock.
                Thread.sleep(1000);
                host.advance(Duration.ofSeconds(1));
            }
        } finally {
            portal.stop();
        }
    }
}
