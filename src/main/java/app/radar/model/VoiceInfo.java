/*
 * Catalog record of one voice pack, ordered for display by its localized name.
 */
package app.radar.model;

import java.text.Collator;

/**
 * One voice pack of the catalog ("en_us", "es", ...). Sorts by displayName, which the screens
 * set before sorting.
 */
public class VoiceInfo implements Comparable<VoiceInfo> {
    public String languageIso;
    public long version;
    public String displayName;

    @Override
    public int compareTo(VoiceInfo other) {
        // A new Collator per call follows the current default locale; a null displayName makes
        // compare throw.
        return Collator.getInstance().compare(displayName, other.displayName);
    }
}
