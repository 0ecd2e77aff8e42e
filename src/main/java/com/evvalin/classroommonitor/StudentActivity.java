/*
 * Shows a single TextView and rewrites it from each ACTION_STATUS broadcast sent by
 * StudentPresenceService. It also starts that service with the role from presenceRole().
 * Subclasses change only that role.
 */
package com.evvalin.classroommonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The launcher: starts presence in this screen's role and shows each status broadcast.
 */
public class StudentActivity extends Activity {
    private TextView statusView;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String error = i.getStringExtra(StudentPresenceService.EXTRA_ERROR);
            // For example, status "online" and client X give "Status: online\nClient: X". The
            // error line is added only when the error is non-empty.
            statusView.setText("Status: " + i.getStringExtra(StudentPresenceService.EXTRA_STATUS)
                    + "\nClient: " + i.getStringExtra(StudentPresenceService.EXTRA_CLIENT_ID)
                    + (error == null || error.isEmpty() ? "" : "\nError: " + error));
        }
    };

    protected String presenceRole() {
        return "student";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setText("Status: starting");
        setContentView(statusView);
        // The receiver is registered before the service starts, so the first status is not missed.
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        registerReceiver(statusReceiver, new IntentFilter(StudentPresenceService.ACTION_STATUS), RECEIVER_NOT_EXPORTED);
        StudentPresenceService.start(this, presenceRole());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Leaving it registered would keep the destroyed
        // screen as a receiver.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
}
