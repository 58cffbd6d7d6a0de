/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a line on the map.
 */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;
import java.util.List;

public class MapPolylineOptions {
    private List<OpenLocation> points;
    private float width;
    private int color;
    private boolean dashed;
    private float dashLength;
    private boolean clickable;

    public List<OpenLocation> getPoints() { return points; }
    public void setPoints(List<OpenLocation> points) { this.points = points; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isDashed() { return dashed; }
    public void setDashed(boolean dashed) { this.dashed = dashed; }
    public float getDashLength() { return dashLength; }
    public void setDashLength(float dashLength) { this.dashLength = dashLength; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
