/*
 * Holds one staff event: the member involved, its type and optional details, stamped with the
 * local clock when the object is built. No setters exist, so every field stays as the constructor
 * left it. The toString method turns the event into a single log line.
 */
package za.co.seltavia.bundle.model;

import java.time.LocalDateTime;

public class StaffActivity {
    public enum ActivityType {
        REGISTER, LOGIN, LOGOUT, DETECTED
    }

    private StaffMember staffMember;
    private ActivityType activityType;
    private LocalDateTime timestamp;
    private String details;

    public StaffActivity(StaffMember staffMember, ActivityType activityType, String details) {
        this.staffMember = staffMember;
        this.activityType = activityType;
        // The time is taken here rather than passed in, so it marks when the record was created.
        this.timestamp = LocalDateTime.now();
        this.details = details;
    }

    public StaffMember getStaffMember() {
        return staffMember;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // Details are appended only when non-null and non-empty; a null staffMember makes this
        // throw NullPointerException.
        return timestamp + " - " + staffMember.getName() + " (" + staffMember.getRfidHex() + ") - " +
                activityType + (details != null && !details.isEmpty() ? " - " + details : "");
    }
}
