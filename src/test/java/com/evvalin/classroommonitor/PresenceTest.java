/*
 * Drives StudentPresenceService end to end through RobolectricHost and PortalStub. The tests check
 * what the portal recorded, the preferences, the notification with id 4201, the status broadcasts
 * and the screen text. Each test starts a fresh portal on target/portal-files and stops it in
 * tearDown. Timing tests move the clock in 15-second steps, the default heartbeat interval.
 */
package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private PortalStub portal;
    private RobolectricHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub(new File("target/portal-files"));
        host = new RobolectricHost();
        // The same file CmPrefs uses. Mode 0 is MODE_PRIVATE.
        prefs = host.app.getSharedPreferences("cm_android", 0);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private String goOnline() {
        StudentPresenceService.start(host.app, "student");
        host.settle();
        // Returns "" when the service stored no id.
        return prefs.getString("client_id", "");
    }

    private List<Intent> statusBroadcasts() {
        List<Intent> out = new ArrayList<>();
        // Robolectric keeps every broadcast sent so far, so this is the full history in order.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (StudentPresenceService.ACTION_STATUS.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private Intent lastStatus() {
        List<Intent> all = statusBroadcasts();
        // Throws when no status has been broadcast.
        return all.get(all.size() - 1);
    }

    @Test
    public void studentGoesOnlineWithWhatThePortalReturned() throws Exception {
        // The portal's 20 must reach the preferences in place of the default 15.
        portal.config.put("heartbeat_interval", 20);
        Activity screen = Robolectric.buildActivity(StudentActivity.class).setup().get();
        host.settle();
        String id = prefs.getString("client_id", "");
        // The service is expected to issue ids that start with "AND_".
        assertTrue(id, id.startsWith("AND_"));
        PortalStub.Client c = portal.clients.get(id);
        assertEquals("Student", c.role);
        assertEquals("online", c.status);
        assertEquals(c.unlockCode, prefs.getString("unlock_code", ""));
        assertEquals(20, prefs.getInt("heartbeat_interval", 0));
        // Checks the "ws_" key that storeWebSocketEndpointsFromAuth writes from the "websocket"
        // object.
        assertEquals("wss://portal.example/ws/clients/" + id, prefs.getString("ws_commands", ""));
        assertEquals("Online as robolectric (" + id + ")", host.notificationText(4201));
        assertEquals("Status: online\nClient: " + id, RobolectricHost.screenText(screen));
    }

    @Test
    public void teacherAlsoStreamsAndARoleChangeReauthenticatesAtOnce() {
        Robolectric.buildActivity(TeacherActivity.class).setup();
        host.settle();
        String id = prefs.getString("client_id", "");
        PortalStub.Client c = portal.clients.get(id);
        assertEquals("Teacher", c.role);
        assertTrue(c.alsoStream);
        // Teacher presence is expected to set exit_unlocked.
        assertTrue(prefs.getBoolean("exit_unlocked", false));
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(4201);
        assertEquals("Classroom Monitor (Also Stream)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Also Stream: robolectric [Teacher] (" + id + ")", host.notificationText(4201));

        // Starting again with another role while running must re-authenticate at once. The same
        // portal record c then shows 2 authentications and the new role.
        StudentPresenceService.start(host.app, "student");
        host.settle();
        assertEquals(2, c.authentications);
        assertEquals("Student", c.role);
    }

    @Test
    public void portalDownThenBackAndA404HeartbeatReauthenticatesInTheSameTick() throws Exception {
        // The portal is down before start, so the first authentication fails and the error paths
        // are shown.
        portal.stop();
        Activity screen = Robolectric.buildActivity(StudentActivity.class).setup().get();
        host.settle();
        assertEquals("error", lastStatus().getStringExtra(StudentPresenceService.EXTRA_STATUS));
        assertTrue(host.notificationText(4201), host.notificationText(4201).startsWith("Offline: "));
        assertTrue(RobolectricHost.screenText(screen), RobolectricHost.screenText(screen).startsWith("Status: error"));

        portal = new PortalStub(new File("target/portal-files"));
        // 6 seconds is the first retry delay, as retriesComeSoonerAfterFailures measures.
        host.advance(Duration.ofSeconds(6));
        String id = prefs.getString("client_id", "");
        assertEquals("online", portal.clients.get(id).status);

        // Once the portal forgets every client, the next heartbeat fails. The service must
        // re-authenticate and send a heartbeat within the same 15-second step, so the new record
        // shows exactly one heartbeat.
        portal.clients.clear();
        host.advance(Duration.ofSeconds(15));
        assertEquals(1, portal.clients.get(id).heartbeats);
        assertEquals("Online as robolectric (" + id + ")", host.notificationText(4201));
    }

    @Test
    public void aQuitCommandEndsPresence() throws Exception {
        String id = goOnline();
        // null here means the command has no parameters.
        portal.queueCommand(id, "quit_client", null);
        // One interval delivers the heartbeat that carries the command.
        host.advance(Duration.ofSeconds(15));
        assertTrue(prefs.getBoolean("exit_unlocked", false));
        Intent quit = lastStatus();
        assertEquals("stopped", quit.getStringExtra(StudentPresenceService.EXTRA_STATUS));
        // This extra tells a teacher's quit apart from the user's own stop.
        assertTrue(quit.getBooleanExtra(StudentPresenceService.EXTRA_TEACHER_QUIT, false));
        assertEquals("offline", portal.clients.get(id).status);
        // The host destroyed the service after it stopped itself, and its notification is gone.
        assertNull(host.presence);
        assertNull(host.notificationText(4201));
    }

    @Test
    public void theUsersStopSendsAnOfflineHeartbeat() {
        String id = goOnline();
        // The user's stop must still reach the portal as an offline heartbeat before the service
        // ends.
        StudentPresenceService.stop(host.app);
        host.settle();
        assertEquals("offline", portal.clients.get(id).status);
        assertEquals("stopped", lastStatus().getStringExtra(StudentPresenceService.EXTRA_STATUS));
        assertNull(host.presence);
    }

    @Test
    public void reauthenticatesAfterTwelvePlainHeartbeats() {
        String id = goOnline();
        PortalStub.Client c = portal.clients.get(id);
        // goOnline sends one heartbeat and each step adds another, so 12 steps give 13 heartbeats
        // and still 1 authentication. The 13th step authenticates again.
        for (int i = 0; i < 12; i++) {
            host.advance(Duration.ofSeconds(15));
        }
        assertEquals(1, c.authentications);
        assertEquals(13, c.heartbeats);
        host.advance(Duration.ofSeconds(15));
        assertEquals(2, c.authentications);
    }

    @Test
    public void retriesComeSoonerAfterFailures() {
        portal.stop();
        StudentPresenceService.start(host.app, "student");
        host.settle();
        // Each failed attempt broadcasts one status. The delays go 6, 7, 8 and 9 seconds and then
        // stay at 9. Each pass checks that nothing happens 1 ms early and exactly one attempt
        // happens at the delay.
        for (int delayMs : new int[] {6000, 7000, 8000, 9000, 9000}) {
            int before = statusBroadcasts().size();
            host.advance(Duration.ofMillis(delayMs - 1));
            assertEquals(before, statusBroadcasts().size());
            host.advance(Duration.ofMillis(1));
            assertEquals(before + 1, statusBroadcasts().size());
        }
    }

    @Test
    public void missingValuesInAnswersKeepOrDefault() throws Exception {
        // With 30 stored and no value from the portal, the default 15 wins; the old 30 is not
        // kept.
        prefs.edit().putInt("heartbeat_interval", 30).apply();
        portal.config.remove("heartbeat_interval");
        String id = goOnline();
        assertEquals(15, prefs.getInt("heartbeat_interval", 0));
        String code = prefs.getString("unlock_code", "");
        // An empty unlock code in a later answer must leave the cached code as it is.
        portal.clients.get(id).unlockCode = "";
        host.advance(Duration.ofSeconds(15));
        assertEquals(code, prefs.getString("unlock_code", ""));
    }
}
