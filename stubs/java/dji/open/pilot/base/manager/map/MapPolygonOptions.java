/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a polygon on the map.
 */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;
import java.util.List;

public class MapPolygonOptions {
    private List<OpenLocation> points;
    private float width;
    private int strokeColor;
    private int fillColor;
    private float alpha = 1f;
    private boolean visible;
    private boolean clickable;

    public List<OpenLocation> getPoints() { return points; }
    public void setPoints(List<OpenLocation> points) { this.points = points; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
