/*
 * Body of the live-radars answer: a list of radars, each with a position in degrees and an int
 * type code.
 */
package api;

import java.util.List;

/**
 * The live radars around the asked position, each with its position (degrees) and reported type.
 */
public class LiveRadarResponse {

    public static class LiveRadar {
        public double latitude;
        public double longitude;
        public int type;
    }

    public List<LiveRadar> radars;
}
