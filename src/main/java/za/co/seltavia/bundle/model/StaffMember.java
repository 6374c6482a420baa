/*
 * Holds a staff member keyed by an RFID hex string, with an editable name, a login flag and a
 * last-activity time. A new member starts logged out. Any change to the login flag also refreshes
 * the activity time.
 */
package za.co.seltavia.bundle.model;

public class StaffMember {
    private String rfidHex;
    private String name;
    private boolean loggedIn;
    /**
     * Epoch milliseconds from System.currentTimeMillis, set at construction and refreshed by
     * setLoggedIn or updateLastActivityTime.
     */
    private long lastActivityTime;

    public StaffMember(String rfidHex, String name) {
        this.rfidHex = rfidHex;
        this.name = name;
        this.loggedIn = false;
        this.lastActivityTime = System.currentTimeMillis();
    }

    public String getRfidHex() {
        return rfidHex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // This runs even when the flag keeps its current value, so any call counts as activity.
        this.lastActivityTime = System.currentTimeMillis();
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void updateLastActivityTime() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // The bracketed suffix shows the current login state.
        return name + " (" + rfidHex + ")" + (loggedIn ? " [Logged In]" : " [Logged Out]");
    }
}
