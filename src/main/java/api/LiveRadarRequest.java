/*
 * Position body of the live-radars query, both coordinates in degrees.
 */
package api;

/**
 * A query for the live radars around a position (degrees).
 */
public class LiveRadarRequest {
    public double latitude;
    public double longitude;
}
