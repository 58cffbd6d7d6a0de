/*
 * Asks the native WPMZ parser for the waylines in a mission file and directory, and turns them
 * into a list of wayline ids.
 */
package com.dji.wpmzsdk.compat;

import dji.sdk.wpmz.jni.JNIWPMZManager;
import dji.sdk.wpmz.value.mission.Wayline;
import dji.sdk.wpmz.value.mission.WaylineWaylinesParseInfo;

import java.util.ArrayList;
import java.util.List;

public final class WpmzCompat {
    private WpmzCompat() {}

    /**
     * Returns the ids of the non-null waylines reported by the native WPMZ parser,
     * or an empty list if it reports none.
     */
    public static List<Integer> getWaylineIds(String wpmzFilePath, String wpmzDirPath) {
        List<Integer> waylineIds = new ArrayList<Integer>();
        WaylineWaylinesParseInfo info = JNIWPMZManager.getWaylines(wpmzFilePath, wpmzDirPath);
        // A null result, or one with no wayline list, leaves the list empty.
        if (info != null && info.getWaylines() != null) {
            for (Wayline wayline : info.getWaylines()) {
                // With waylines [A, null, B], the result holds two ids, in the parser's order.
                if (wayline != null) {
                    waylineIds.add(wayline.getWaylineId());
                }
            }
        }
        // A new list is built on each call.
        return waylineIds;
    }
}
