/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: one thing drawn on the host map; its id is made when it is built.
 */
package dji.open.pilot.base.manager.map;

import java.util.UUID;

public class MapWidget {
    private String id = UUID.randomUUID().toString();
    private String name;
    private String layerId;
    private MapDrawerType drawerType;
    private MapMarkerOptions markerOptions;
    private MapPolygonOptions polygonOptions;
    private MapPolylineOptions polylineOptions;
    private MapCircleOptions circleOptions;
    private MapWidgetItem associatedItem;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLayerId() { return layerId; }
    public void setLayerId(String layerId) { this.layerId = layerId; }
    public MapDrawerType getDrawerType() { return drawerType; }
    public void setDrawerType(MapDrawerType drawerType) { this.drawerType = drawerType; }
    public MapMarkerOptions getMarkerOptions() { return markerOptions; }
    public void setMarkerOptions(MapMarkerOptions o) { this.markerOptions = o; }
    public MapPolygonOptions getPolygonOptions() { return polygonOptions; }
    public void setPolygonOptions(MapPolygonOptions o) { this.polygonOptions = o; }
    public MapPolylineOptions getPolylineOptions() { return polylineOptions; }
    public void setPolylineOptions(MapPolylineOptions o) { this.polylineOptions = o; }
    public MapCircleOptions getCircleOptions() { return circleOptions; }
    public void setCircleOptions(MapCircleOptions o) { this.circleOptions = o; }
    public MapWidgetItem getAssociatedItem() { return associatedItem; }
    public void setAssociatedItem(MapWidgetItem item) { this.associatedItem = item; }
}
