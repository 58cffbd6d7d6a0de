/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: how a remote view sits in its parent (margins, weight).
 */
package dji.open.pilot.base.ui.model;

public class WidgetLayoutParam {
    private int[] margin;
    private float weight;

    public int[] getMargin() { return margin; }
    public void setMargin(int left, int top, int right, int bottom) { margin = new int[]{left, top, right, bottom}; }
    public float getWeight() { return weight; }
    public void setWeight(float weight) { this.weight = weight; }
}
