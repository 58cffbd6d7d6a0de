/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a circle on the map.
 */
package dji.open.pilot.base.manager.map;

import dji.open.pilot.base.manager.OpenLocation;

public class MapCircleOptions {
    private OpenLocation center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean dotted;
    private float dashLength;
    private boolean clickable;

    public OpenLocation getCenter() { return center; }
    public void setCenter(OpenLocation center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
    public boolean isDotted() { return dotted; }
    public void setDotted(boolean dotted) { this.dotted = dotted; }
    public float getDashLength() { return dashLength; }
    public void setDashLength(float dashLength) { this.dashLength = dashLength; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
