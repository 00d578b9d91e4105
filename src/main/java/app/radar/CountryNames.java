/*
 * Helpers that turn a raw ISO country code into a lookup key and a localized name.
 */
package app.radar;

import java.util.Locale;

/**
 * A country's name in the device language from its ISO code ("es" gives "Spain").
 */
public final class CountryNames {

    public static String normalize(String code) {
        // Null becomes "" and " es " becomes "ES".
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    public static String displayName(String code) {
        return new Locale("", code).getDisplayCountry();
    }
}
