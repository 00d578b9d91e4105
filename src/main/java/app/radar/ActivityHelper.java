/*
 * Process-wide unit state. init must run first: it stores the application context and reads the
 * saved unit choice, and every formatter and unit-name lookup reads these static fields.
 * setSpeedUnits updates the field and the setting together. radarChanges is a holder written only
 * by setRadarChanges.
 */
package app.radar;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.fentelin.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Speed and distance units. speedUnits is 0 for km/h and metres, 1 for mph and feet/miles; it is
 * kept in the "unitsPreference" setting as a decimal string.
 */
public class ActivityHelper {

    /**
     * Countries whose speed limits are signed in miles per hour.
     */
    public static final Set<String> MPH_COUNTRIES = new HashSet<>(Arrays.asList(
            "US", "GB", "LR", "MM", "PR", "GU", "VI", "AS", "MP", "BS", "BZ", "AG", "DM", "GD",
            "KN", "LC", "VC", "KY", "VG", "TC", "MS", "AI", "FK", "WS", "IM", "JE", "GG"));

    /**
     * The application context, so holding it in a static field does not keep an activity alive.
     */
    public static Context context;
    public static int speedUnits;
    public static Integer radarChanges;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        // The setting is stored as a string, and a non-numeric value makes parseInt throw.
        speedUnits = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("unitsPreference", "0"));
    }

    public static void setSpeedUnits(int units) {
        speedUnits = units;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unitsPreference", String.valueOf(units)).apply();
    }

    /**
     * Metres per second to the chosen unit.
     */
    public static double convertSpeed(float metresPerSecond) {
        // 1 m/s is 2.2369 mph or 3.6 km/h, so 10 m/s shows as 22.4 or 36; any value other than 1
        // means metric.
        return speedUnits == 1 ? metresPerSecond * 2.2369362920544 : metresPerSecond * 3.6;
    }

    public static String getSpeedUnits() {
        return context.getString(speedUnits == 1 ? R.string.textUnitsMPH : R.string.textUnitsKMH);
    }

    /**
     * For example 350 m, 1.2 km; or 800 ft, 1.4 mi.
     */
    public static String formatDistance(double metres) {
        if (speedUnits == 1) {
            double feet = metres * 3.28084;
            // Whole feet below 1000 ft, miles above: 250 m gives "820 ft", while 400 m is 1312 ft
            // and shows "0.2 mi".
            if (feet < 1000)
                return String.format(Locale.getDefault(), "%d ft", Math.round(feet));
            return String.format(Locale.getDefault(), "%.1f mi", metres / 1609.344);
        }
        // 999.4 m rounds to "999 m" and 1500 m shows "1.5 km"; a locale with a decimal comma
        // prints "1,5 km".
        if (metres < 1000)
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public static Locale getCountryLocale(String countryCode) {
        // Upper-cased in the root locale so that "gb" matches the set entry "GB" in getUnits.
        return new Locale("", countryCode.toUpperCase(Locale.ROOT));
    }

    /**
     * The unit the country's speed limits are given in.
     */
    public static String getUnits(Locale country) {
        return context.getString(MPH_COUNTRIES.contains(country.getCountry()) ? R.string.textUnitsMPH : R.string.textUnitsKMH);
    }

    public static void setRadarChanges(Integer changes) {
        radarChanges = changes;
    }
}
