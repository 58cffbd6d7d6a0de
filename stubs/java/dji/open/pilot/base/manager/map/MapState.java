/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the host map's state as handed to IMapStateListener (readiness and camera centre).
 */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;

public class MapState {
    private final boolean mapReady;
    private final OpenLocation center;

    public MapState(boolean mapReady, OpenLocation center) {
        this.mapReady = mapReady;
        this.center = center;
    }

    public boolean isMapReady() { return mapReady; }

    public OpenLocation getCenter() { return center; }
}
