/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a map marker (icon or text) at one point.
 */
package dji.open.pilot.base.manager.map;

import android.graphics.PointF;
import dji.open.pilot.base.manager.OpenLocation;

public class MapMarkerOptions {
    private OpenLocation point;
    private String normalIConFileName;
    private String clickedIConFileName;
    private PointF anchor;
    private MapMarkerTextConfig textConfig;
    private float rotation;
    private String title;
    private String description;
    private boolean clickable;
    private boolean visible;
    private boolean draggable;

    public OpenLocation getPoint() { return point; }
    public void setPoint(OpenLocation point) { this.point = point; }
    public String getNormalIConFileName() { return normalIConFileName; }
    public void setNormalIConFileName(String name) { this.normalIConFileName = name; }
    public String getClickedIConFileName() { return clickedIConFileName; }
    public void setClickedIConFileName(String name) { this.clickedIConFileName = name; }
    public PointF getAnchor() { return anchor; }
    public void setAnchor(PointF anchor) { this.anchor = anchor; }
    public MapMarkerTextConfig getTextConfig() { return textConfig; }
    public void setTextConfig(MapMarkerTextConfig textConfig) { this.textConfig = textConfig; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
}
