/*
 * Maps waypoint status codes 0 to 2 and the code 0xFFFF to enum constants. find turns a raw
 * integer back into a constant and falls back to UNKNOWN when no constant carries that code.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;

public enum WaylineWaypointStatus implements JNIProguardKeepTag {
    NORMAL(0),
    DISCONNECTED(1),
    UNREACHABLE(2),
    UNKNOWN(0XFFFF);

    private int value;
    /**
     * Cached once, so find does not make a new array from values() on every call.
     */
    private static final WaylineWaypointStatus[] allValues = WaylineWaypointStatus.values();

    WaylineWaypointStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public boolean equals(int value) {
        return this.value == value;
    }

    /**
     * Scans the cached constants in declaration order, so find(2) returns UNREACHABLE.
     */
    public static WaylineWaypointStatus find(int value) {
        WaylineWaypointStatus waypointStatus = null;

        for (int i = 0; i < allValues.length; i++) {
            if (allValues[i].equals(value)) {
                waypointStatus = allValues[i];
                break;
            }
        }

        if (waypointStatus == null) {
            waypointStatus = WaylineWaypointStatus.UNKNOWN;
        }

        return waypointStatus;
    }
}
