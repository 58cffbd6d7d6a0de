/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a named layer of map widgets; its id is made when it is built.
 */
package dji.open.pilot.base.manager.map;

import java.util.UUID;

public class MapWidgetLayer {
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private int zIndex;
    private boolean visible;

    public MapWidgetLayer(String name) { this.name = name; }

    public String getId() { return id; }
    public String getName() { return name; }
    public int getZIndex() { return zIndex; }
    public void setZIndex(int zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
