/*
 * Body posted to report a radar: the reporter's position and bearing in degrees, plus the type
 * code.
 */
package api;

/**
 * A report: the position (degrees) and bearing (degrees) of the reporter, and the reported type.
 */
public class NearbyRadarRequest {
    public double latitude;
    public double longitude;
    public float bearing;
    public int type;
}
