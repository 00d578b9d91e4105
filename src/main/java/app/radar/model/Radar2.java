/*
 * Models one radar in two shapes: RadarData mirrors a stored row with integer coordinates, while
 * Radar2 holds a LatLng and round-trips through JSON with toJson and the JSONObject constructor.
 * The type code drives every per-type lookup: the notify and sound preference keys, the pin
 * drawable and the localized name. Each lookup is a separate switch over the same codes, so a new
 * type needs a case in every one. isLive picks out the 50-54 range.
 */
package app.radar.model;

import android.content.Context;

import com.fentelin.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One radar. Types: 1 fixed, 2 traffic light, 3 traffic light with photo, 4/41/42 section
 * (max/start/end), 5 mobile, 9 police control, 10 dangerous point, 50-54 live reports (mobile,
 * helicopter, accident, traffic, police control), -1 a group of count radars. The uuid is the
 * stored "latitude,longitude" in millionths of a degree.
 */
public class Radar2 {

    /**
     * One row of a country's radar table; latitude and longitude in millionths of a degree.
     */
    public static class RadarData {
        public int latitude;
        public int longitude;
        public short type;
        public short speed;
        public short orientation;
        public short zoomLevel;
        public int count;
        public String countryCode;
        private String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    public LatLng position;
    public short type;
    public short speed;
    public short orientation;
    public short zoomLevel;
    public int count;
    public String countryCode;
    /**
     * Defaults to 1 for objects built with the no-argument constructor; the JSON constructor
     * overwrites it.
     */
    public int enabled = 1;
    public long disabled_date;
    private String uuid;

    public Radar2() {
    }

    public Radar2(JSONObject json) throws JSONException {
        // Every field except countryCode and uuid is required: a missing key throws JSONException.
        position = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
        // The integers are cast to short, so values outside -32768..32767 wrap around: 40000
        // becomes -25536.
        type = (short) json.getInt("type");
        speed = (short) json.getInt("speed");
        orientation = (short) json.getInt("orientation");
        zoomLevel = (short) json.getInt("zoomLevel");
        count = json.getInt("count");
        enabled = json.getInt("enabled");
        disabled_date = json.getLong("disabled_date");
        // With a null fallback, null comes back only when the key is absent.
        countryCode = json.optString("countryCode", null);
        uuid = json.optString("uuid", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", position.latitude);
            json.put("longitude", position.longitude);
            json.put("type", type);
            json.put("speed", speed);
            json.put("orientation", orientation);
            json.put("zoomLevel", zoomLevel);
            json.put("count", count);
            json.put("enabled", enabled);
            json.put("disabled_date", disabled_date);
            // put with a null value removes the key, so a null countryCode or uuid is left out and
            // reads back as null in the constructor.
            json.put("countryCode", countryCode);
            json.put("uuid", uuid);
        } catch (JSONException e) {
            // put throws only for non-finite doubles, so NaN or infinite coordinates surface as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isLive() {
        // The range is inclusive: 50 and 54 are live, 49 and 55 are not.
        return type >= 50 && type <= 54;
    }

    /**
     * Key of the String preference ("0" alerts) that says whether this type alerts.
     */
    public String getNotificationPreferenceKey() {
        // Types that share a setting share a key: 2 and 3 both map to "notifyTrafficLightRadar",
        // and the three section codes map to one key. Groups (-1) and unmatched codes get null, so
        // callers must handle a missing key.
        switch (type) {
            case 1:
                return "notifyFixedRadar";
            case 2:
            case 3:
                return "notifyTrafficLightRadar";
            case 4:
            case 41:
            case 42:
                return "notifySectionRadar";
            case 5:
                return "notifyMobileRadar";
            case 9:
                return "notifyPoliceControl";
            case 10:
                return "notifyDangerousPoint";
            case 50:
                return "notifyLiveMobile";
            case 51:
                return "notifyLiveHelicopter";
            case 52:
                return "notifyLiveAccident";
            case 53:
                return "notifyLiveTraffic";
            case 54:
                return "notifyLivePoliceControl";
            default:
                return null;
        }
    }

    public int getDefaultNotificationPreference() {
        // The same for every type: an unset notify setting counts as 0, which alerts.
        return 0;
    }

    /**
     * Key of the string-set preference of sounds ("detection", "proximity", "voice") for this type.
     */
    public String getNotificationSoundPreferenceKey() {
        // Same groupings and null cases as the notify keys; each string is the stored setting
        // name, type 10's included.
        switch (type) {
            case 1:
                return "soundFixedRadar";
            case 2:
            case 3:
                return "soundTrafficLightRadar";
            case 4:
            case 41:
            case 42:
                return "soundSectionRadar";
            case 5:
                return "soundMobileRadar";
            case 9:
                return "soundPoliceControl";
            case 10:
                return "soundTypeDangerousPoint";
            case 50:
                return "soundLiveMobile";
            case 51:
                return "soundLiveHelicopter";
            case 52:
                return "soundLiveAccident";
            case 53:
                return "soundLiveTraffic";
            case 54:
                return "soundLivePoliceControl";
            default:
                return null;
        }
    }

    public int getTypeImageResourceId() {
        // Unlike the preference keys, every code gets a drawable: groups get their own pin, and
        // unmatched codes fall back to the unknown pin.
        switch (type) {
            case 1:
                return R.drawable.pin_radar_fixed;
            case 2:
                return R.drawable.pin_radar_traffic_light;
            case 3:
                return R.drawable.pin_radar_traffic_light_photo;
            case 4:
            case 41:
            case 42:
                return R.drawable.pin_radar_section;
            case 5:
                return R.drawable.pin_radar_mobile;
            case 9:
                return R.drawable.pin_police_control;
            case 10:
                return R.drawable.pin_dangerous_point;
            case 50:
                return R.drawable.pin_radar_live_mobile;
            case 51:
                return R.drawable.pin_radar_live_helicopter;
            case 52:
                return R.drawable.pin_radar_live_accident;
            case 53:
                return R.drawable.pin_radar_live_traffic;
            case 54:
                return R.drawable.pin_live_police_control;
            case -1:
                return R.drawable.pin_radar_group;
            default:
                return R.drawable.pin_radar_unknown;
        }
    }

    public String getTypeName(Context context) {
        // The section codes split here: 4, 41 and 42 get three names, although they share one pin
        // and one preference key; unmatched codes read as unknown.
        switch (type) {
            case 1:
                return context.getString(R.string.typeFixedRadar);
            case 2:
                return context.getString(R.string.typeTrafficLightRadar);
            case 3:
                return context.getString(R.string.typeTrafficLightPhotoRadar);
            case 4:
                return context.getString(R.string.typeSectionRadar);
            case 41:
                return context.getString(R.string.typeSectionStart);
            case 42:
                return context.getString(R.string.typeSectionEnd);
            case 5:
                return context.getString(R.string.typeMobileRadar);
            case 9:
                return context.getString(R.string.typePoliceControl);
            case 10:
                return context.getString(R.string.typeDangerousPoint);
            case 50:
                return context.getString(R.string.typeLiveMobile);
            case 51:
                return context.getString(R.string.typeLiveHelicopter);
            case 52:
                return context.getString(R.string.typeLiveAccident);
            case 53:
                return context.getString(R.string.typeLiveTraffic);
            case 54:
                return context.getString(R.string.typeLivePoliceControl);
            case -1:
                return context.getString(R.string.typeRadarGroup);
            default:
                return context.getString(R.string.typeUnknownRadar);
        }
    }
}
