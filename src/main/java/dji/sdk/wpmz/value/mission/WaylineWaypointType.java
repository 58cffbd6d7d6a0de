/*
 * Maps waypoint type codes 0 to 5 and the code 0xFFFF to enum constants. find turns a raw integer
 * back into a constant and falls back to UNKNOWN when no constant carries that code.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;

public enum WaylineWaypointType implements JNIProguardKeepTag {
    NORMAL(0),
    TEACH(1),
    TEACH_LANDABLE(2),
    MAP_TEACH(3),
    MAP_DERIVED(4),
    TRANSITION(5),
    UNKNOWN(0XFFFF);

    private int value;
    /**
     * Cached once, so find does not make a new array from values() on every call.
     */
    private static final WaylineWaypointType[] allValues = WaylineWaypointType.values();

    WaylineWaypointType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public boolean equals(int value) {
        return this.value == value;
    }

    /**
     * Scans the cached constants in declaration order, so find(4) returns MAP_DERIVED.
     */
    public static WaylineWaypointType find(int value) {
        WaylineWaypointType waypointType = null;

        for (int i = 0; i < allValues.length; i++) {
            if (allValues[i].equals(value)) {
                waypointType = allValues[i];
                break;
            }
        }

        if (waypointType == null) {
            waypointType = WaylineWaypointType.UNKNOWN;
        }

        return waypointType;
    }
}
