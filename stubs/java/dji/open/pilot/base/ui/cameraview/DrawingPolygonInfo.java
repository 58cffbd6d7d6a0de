/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a polygon drawn over the camera view.
 */
package dji.open.pilot.base.ui.cameraview;

import dji.open.pilot.base.manager.intelligent.OpenPoint;
import java.util.List;

public class DrawingPolygonInfo {
    private List<OpenPoint> points;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    public List<OpenPoint> getPoints() { return points; }
    public void setPoints(List<OpenPoint> points) { this.points = points; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }
}
