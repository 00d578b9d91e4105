/*
 * Plain data holder for one radar configuration entry: an identifying code and label, several URL
 * strings, a Region and a version number. All of them are set once in the constructor and exposed
 * as public final fields with no validation.
 */
package app.config;

import app.util.Region;

public class RadarConfigEntry {

    public final String code;

    public final String label;

    public final String url;

    public final String iconUrl;

    public final Region region;

    public final String mapUrl;
    public final String tilesUrl;
    public final String sourceUrl;

    public final int version;

    public RadarConfigEntry(String code, String label, String url, String iconUrl, Region region, String mapUrl, String tilesUrl, String sourceUrl, int version) {
        this.code = code;
        this.label = label;
        this.url = url;
        this.iconUrl = iconUrl;
        this.region = region;
        this.mapUrl = mapUrl;
        this.tilesUrl = tilesUrl;
        this.sourceUrl = sourceUrl;
        this.version = version;
    }
}
