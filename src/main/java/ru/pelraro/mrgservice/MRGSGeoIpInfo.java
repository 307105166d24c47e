package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store country and region info, based on user's IP address.
 */
@SuppressWarnings("WeakerAccess")
public final class MRGSGeoIpInfo {
    private final String country;
    private final String region;

    /**
     * Throws JSONException when the text does not parse as a JSON object, and then no instance
     * exists. Both fields are read through MRGSJson.optString rather than getString.
     */
    MRGSGeoIpInfo(@NonNull String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        this.country = MRGSJson.optString(obj, "country");
        this.region = MRGSJson.optString(obj, "region");
    }

    /**
     * Both fields are final Strings, which are immutable, so the copy and the original can never
     * diverge.
     */
    @NonNull
    MRGSGeoIpInfo copy() {
        return new MRGSGeoIpInfo(this);
    }

    /**
     * Get country code.
     * <p>May be empty.</p>
     *
     * @return country code
     */
    @NonNull
    public String getCountry() {
        return country;
    }

    /**
     * Get country region code.
     * <p>May be empty.</p>
     *
     * @return country region code
     */
    @NonNull
    public String getRegion() {
        return region;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }

    /**
     * Copies fields directly and skips JSON parsing, so it cannot throw.
     */
    @VisibleForTesting
    MRGSGeoIpInfo(@NonNull MRGSGeoIpInfo orig) {
        this.country = orig.country;
        this.region = orig.region;
    }
}
