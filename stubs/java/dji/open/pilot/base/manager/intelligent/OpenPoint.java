/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a point in the camera view, in fractions of its width and height.
 */
package dji.open.pilot.base.manager.intelligent;

public class OpenPoint {
    private final double x;
    private final double y;

    public OpenPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }

    public double getY() { return y; }
}
