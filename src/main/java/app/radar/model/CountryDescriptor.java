/*
 * Plain record of one catalog country, read by the download screens and sorted with
 * CountryComparator.
 */
package app.radar.model;

/**
 * One country of the catalog. version is the data's date in epoch milliseconds; numRadars is
 * the number of radars, numPins the number of rows in the radar file; latitude and longitude are
 * the map centre in millionths of a degree. displayName is set by the screens, not stored.
 */
public class CountryDescriptor {
    public String countryIso;
    public long version;
    public int numRadars;
    public int numPins;
    /**
     * Dividing by 1E6 gives degrees: 40416800 is 40.4168.
     */
    public int latitude;
    public int longitude;
    public boolean installed;
    public String displayName;
}
