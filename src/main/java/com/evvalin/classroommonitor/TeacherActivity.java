/*
 * Reuses StudentActivity's screen and receiver and changes only the role passed to the service.
 */
package com.evvalin.classroommonitor;

/**
 * Starts presence as a teacher with Also Stream, and shows its status like StudentActivity.
 */
public class TeacherActivity extends StudentActivity {
    @Override
    protected String presenceRole() {
        return "teacher";
    }
}
