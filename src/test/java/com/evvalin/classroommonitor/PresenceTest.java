package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        prefs = host.app.getSharedPreferences("cm_android", 0);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void studentGoesOnlineWithWhatThePortalReturned() throws Exception {
        portal.config.put("heartbeat_interval", 20);
        Robolectric.buildActivity(StudentActivity.class).setup();
        host.settle();
        String id = prefs.getString("client_id", "");
        assertTrue(id, id.startsWith("AND_"));
        PortalStub.Client c = portal.clients.get(id);
        assertEquals("Student", c.role);
        assertEquals("online", c.status);
        assertEquals(c.unlockCode, prefs.getString("unlock_code", ""));
        assertEquals(20, prefs.getInt("heartbeat_interval", 0));
        assertEquals("wss://portal.example/ws/clients/" + id, prefs.getString("ws_commands", ""));
        assertEquals("Online as robolectric (" + id + ")", host.notificationText(4201));
    }
}
