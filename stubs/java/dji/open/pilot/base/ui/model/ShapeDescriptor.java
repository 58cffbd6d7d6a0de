/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the background shape of a remote view.
 */
package dji.open.pilot.base.ui.model;

public class ShapeDescriptor {
    private int fillColor;
    private float cornerRadius;

    public int getFillColor() { return fillColor; }
    public float getCornerRadius() { return cornerRadius; }

    public static class Builder {
        private final ShapeDescriptor d = new ShapeDescriptor();

        public Builder fillColor(int color) { d.fillColor = color; return this; }
        public Builder cornerRadius(float radius) { d.cornerRadius = radius; return this; }
        public ShapeDescriptor build() { return d; }
    }
}
