/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: told of every state of the host map.
 */
package dji.open.pilot.client.manager.ui;

import dji.open.pilot.base.manager.map.MapState;

public interface IMapStateListener {
    void onMapStateChanged(MapState state);
}
