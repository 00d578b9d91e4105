/*
 * Holds the country and voice arrays read together.
 */
package app.radar.model;

/**
 * The downloadable countries and voices, as listed by the server and kept in the database.
 */
public class RadarCatalog {
    public CountryDescriptor[] countries;
    public VoiceInfo[] voices;
}
