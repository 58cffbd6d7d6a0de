/*
 * Maps integer coordinate-mode codes to enum constants and back: value() gives a constant's code,
 * and find scans the cached constants for the first one whose code matches.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;

public enum WaylineExecuteCoordinateMode implements JNIProguardKeepTag {
    WGS84(0),
    NAVI(1),
    THIRD_PARTY(2),
    CGCS2000(3),
    NED(4),
    LOCAL_MAP(5),
    UNKNOWN(65535);
    
    /**
     * Cached once so that each find call avoids the fresh array copy that values() returns.
     */
    private static final WaylineExecuteCoordinateMode[] allValues = values();
    private int value;

    private WaylineExecuteCoordinateMode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public boolean equals(int value) {
        return this.value == value;
    }

    // Unmatched values map to UNKNOWN.
    public static WaylineExecuteCoordinateMode find(int value) {
        WaylineExecuteCoordinateMode mode = null;
        int i = 0;
        while (true) {
            if (i < allValues.length) {
                if (allValues[i].equals(value)) {
                    mode = allValues[i];
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (mode == null) {
            // UNKNOWN is one shared constant and keeps its own code.
            mode = UNKNOWN;
        }
        return mode;
    }
}
