/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a point on the earth.
 */
package dji.open.pilot.base.manager;

public class OpenLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public OpenLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getAltitude() { return altitude; }

    @Override
    public String toString() { return latitude + "," + longitude + "," + altitude; }
}
