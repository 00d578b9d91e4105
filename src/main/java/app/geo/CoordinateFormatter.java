/*
 * Turns degrees into the integer text the columns store.
 */
package app.geo;

/**
 * Coordinates as the database's integer columns hold them.
 */
public class CoordinateFormatter {

    /**
     * value times factor, cut to an integer, as a plain string: format(40.4168, 1E06) gives
     * "40416800".
     */
    public static String format(double value, double factor) {
        // The cast truncates toward zero, so -3.7 with factor 1 gives "-3", not "-4".
        return Long.toString((long) (value * factor));
    }
}
