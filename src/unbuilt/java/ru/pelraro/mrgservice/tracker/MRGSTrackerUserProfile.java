/*
 * Holds a user profile as a map from fixed string keys to values: ten Float slots, ten Integer
 * slots and twenty String slots filled through public setters, plus an update time and a user id
 * that only code in this package can set. The public setters write straight into the shared map.
 * The getters, the package-private setters and the JSON-string constructor instead hand that map
 * to helper methods of class c. toJson copies the map's entries into a JSONObject, and toString
 * prints that object or a fixed fallback when serialization fails. Each key holds only its latest
 * value, so what is read or serialized depends on the order of setter calls.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class of tracking user profile params.
 */
public class MRGSTrackerUserProfile {

    /**
     * Each constant is both the map key and the JSON field name written by toJson, so renaming one
     * changes the serialized output and the key its getter and setter use. The float keys run 1 to
     * 10, the int keys 1 to 10 and the string keys 1 to 20.
     */
    private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
    private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
    private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
    private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
    private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
    private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
    private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
    private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
    private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
    private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";
    private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
    private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
    private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
    private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
    private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
    private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
    private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
    private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
    private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
    private static final String PARAM_PROFILE_INT_10 = "profileInt_10";
    private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
    private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
    private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
    private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
    private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
    private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
    private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
    private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
    private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
    private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
    private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
    private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
    private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
    private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
    private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
    private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
    private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
    private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
    private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
    private static final String PARAM_PROFILE_STRING_20 = "profileString_20";
    /**
     * Unlike the numbered slots, these two keys have no public setter: they are written only by
     * the package-private setters and by the JSON-string constructor.
     */
    private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";
    private static final String PARAM_PROFILE_USER_ID = "userId";

    /**
     * Single store shared by every getter, setter, toJson and both constructors. A HashMap keeps
     * at most one value per key, accepts null values, is not synchronized and has no fixed
     * iteration order, so use from several threads needs outside locking and the JSON field order
     * can vary between runs.
     */
    @NonNull
    private final Map<String, Object> data = new HashMap<>();

    /**
     * Starts with an empty map, so toJson on a fresh instance gives an empty object.
     */
    public MRGSTrackerUserProfile() {
    }

    /**
     * Reads the slot by passing the map and this slot's key to c.c. The other nine float getters
     * do the same with their own keys.
     */
    @Nullable
    public Float getProfileFloat1() {
        return c.c(data, PARAM_PROFILE_FLOAT_1);
    }

    @Nullable
    public Float getProfileFloat2() {
        return c.c(data, PARAM_PROFILE_FLOAT_2);
    }

    @Nullable
    public Float getProfileFloat3() {
        return c.c(data, PARAM_PROFILE_FLOAT_3);
    }

    @Nullable
    public Float getProfileFloat4() {
        return c.c(data, PARAM_PROFILE_FLOAT_4);
    }

    @Nullable
    public Float getProfileFloat5() {
        return c.c(data, PARAM_PROFILE_FLOAT_5);
    }

    @Nullable
    public Float getProfileFloat6() {
        return c.c(data, PARAM_PROFILE_FLOAT_6);
    }

    @Nullable
    public Float getProfileFloat7() {
        return c.c(data, PARAM_PROFILE_FLOAT_7);
    }

    @Nullable
    public Float getProfileFloat8() {
        return c.c(data, PARAM_PROFILE_FLOAT_8);
    }

    @Nullable
    public Float getProfileFloat9() {
        return c.c(data, PARAM_PROFILE_FLOAT_9);
    }

    @Nullable
    public Float getProfileFloat10() {
        return c.c(data, PARAM_PROFILE_FLOAT_10);
    }

    /**
     * Integer slots are read through c.d with the map and the slot's key, in the same shape as the
     * float getters.
     */
    @Nullable
    public Integer getProfileInt1() {
        return c.d(data, PARAM_PROFILE_INT_1);
    }

    @Nullable
    public Integer getProfileInt2() {
        return c.d(data, PARAM_PROFILE_INT_2);
    }

    @Nullable
    public Integer getProfileInt3() {
        return c.d(data, PARAM_PROFILE_INT_3);
    }

    @Nullable
    public Integer getProfileInt4() {
        return c.d(data, PARAM_PROFILE_INT_4);
    }

    @Nullable
    public Integer getProfileInt5() {
        return c.d(data, PARAM_PROFILE_INT_5);
    }

    @Nullable
    public Integer getProfileInt6() {
        return c.d(data, PARAM_PROFILE_INT_6);
    }

    @Nullable
    public Integer getProfileInt7() {
        return c.d(data, PARAM_PROFILE_INT_7);
    }

    @Nullable
    public Integer getProfileInt8() {
        return c.d(data, PARAM_PROFILE_INT_8);
    }

    @Nullable
    public Integer getProfileInt9() {
        return c.d(data, PARAM_PROFILE_INT_9);
    }

    @Nullable
    public Integer getProfileInt10() {
        return c.d(data, PARAM_PROFILE_INT_10);
    }

    /**
     * String slots are read through c.e with the map and the slot's key, in the same shape as the
     * numeric getters.
     */
    @Nullable
    public String getProfileString1() {
        return c.e(data, PARAM_PROFILE_STRING_1);
    }

    @Nullable
    public String getProfileString2() {
        return c.e(data, PARAM_PROFILE_STRING_2);
    }

    @Nullable
    public String getProfileString3() {
        return c.e(data, PARAM_PROFILE_STRING_3);
    }

    @Nullable
    public String getProfileString4() {
        return c.e(data, PARAM_PROFILE_STRING_4);
    }

    @Nullable
    public String getProfileString5() {
        return c.e(data, PARAM_PROFILE_STRING_5);
    }

    @Nullable
    public String getProfileString6() {
        return c.e(data, PARAM_PROFILE_STRING_6);
    }

    @Nullable
    public String getProfileString7() {
        return c.e(data, PARAM_PROFILE_STRING_7);
    }

    @Nullable
    public String getProfileString8() {
        return c.e(data, PARAM_PROFILE_STRING_8);
    }

    @Nullable
    public String getProfileString9() {
        return c.e(data, PARAM_PROFILE_STRING_9);
    }

    @Nullable
    public String getProfileString10() {
        return c.e(data, PARAM_PROFILE_STRING_10);
    }

    @Nullable
    public String getProfileString11() {
        return c.e(data, PARAM_PROFILE_STRING_11);
    }

    @Nullable
    public String getProfileString12() {
        return c.e(data, PARAM_PROFILE_STRING_12);
    }

    @Nullable
    public String getProfileString13() {
        return c.e(data, PARAM_PROFILE_STRING_13);
    }

    @Nullable
    public String getProfileString14() {
        return c.e(data, PARAM_PROFILE_STRING_14);
    }

    @Nullable
    public String getProfileString15() {
        return c.e(data, PARAM_PROFILE_STRING_15);
    }

    @Nullable
    public String getProfileString16() {
        return c.e(data, PARAM_PROFILE_STRING_16);
    }

    @Nullable
    public String getProfileString17() {
        return c.e(data, PARAM_PROFILE_STRING_17);
    }

    @Nullable
    public String getProfileString18() {
        return c.e(data, PARAM_PROFILE_STRING_18);
    }

    @Nullable
    public String getProfileString19() {
        return c.e(data, PARAM_PROFILE_STRING_19);
    }

    @Nullable
    public String getProfileString20() {
        return c.e(data, PARAM_PROFILE_STRING_20);
    }

    /**
     * Stores the value directly and replaces any earlier one. Passing null still leaves the key in
     * the map with a null value, which toJson then omits. Every public setter below follows the
     * same rule for its own key.
     */
    public void setProfileFloat1(@Nullable Float profileFloat1) {
        data.put(PARAM_PROFILE_FLOAT_1, profileFloat1);
    }

    public void setProfileFloat2(@Nullable Float profileFloat2) {
        data.put(PARAM_PROFILE_FLOAT_2, profileFloat2);
    }

    public void setProfileFloat3(@Nullable Float profileFloat3) {
        data.put(PARAM_PROFILE_FLOAT_3, profileFloat3);
    }

    public void setProfileFloat4(@Nullable Float profileFloat4) {
        data.put(PARAM_PROFILE_FLOAT_4, profileFloat4);
    }

    public void setProfileFloat5(@Nullable Float profileFloat5) {
        data.put(PARAM_PROFILE_FLOAT_5, profileFloat5);
    }

    public void setProfileFloat6(@Nullable Float profileFloat6) {
        data.put(PARAM_PROFILE_FLOAT_6, profileFloat6);
    }

    public void setProfileFloat7(@Nullable Float profileFloat7) {
        data.put(PARAM_PROFILE_FLOAT_7, profileFloat7);
    }

    public void setProfileFloat8(@Nullable Float profileFloat8) {
        data.put(PARAM_PROFILE_FLOAT_8, profileFloat8);
    }

    public void setProfileFloat9(@Nullable Float profileFloat9) {
        data.put(PARAM_PROFILE_FLOAT_9, profileFloat9);
    }

    public void setProfileFloat10(@Nullable Float profileFloat10) {
        data.put(PARAM_PROFILE_FLOAT_10, profileFloat10);
    }

    /**
     * Integer setters behave like the float ones: the last call wins, and null drops the field
     * from the JSON output.
     */
    public void setProfileInt1(@Nullable Integer profileInt1) {
        data.put(PARAM_PROFILE_INT_1, profileInt1);
    }

    public void setProfileInt2(@Nullable Integer profileInt2) {
        data.put(PARAM_PROFILE_INT_2, profileInt2);
    }

    public void setProfileInt3(@Nullable Integer profileInt3) {
        data.put(PARAM_PROFILE_INT_3, profileInt3);
    }

    public void setProfileInt4(@Nullable Integer profileInt4) {
        data.put(PARAM_PROFILE_INT_4, profileInt4);
    }

    public void setProfileInt5(@Nullable Integer profileInt5) {
        data.put(PARAM_PROFILE_INT_5, profileInt5);
    }

    public void setProfileInt6(@Nullable Integer profileInt6) {
        data.put(PARAM_PROFILE_INT_6, profileInt6);
    }

    public void setProfileInt7(@Nullable Integer profileInt7) {
        data.put(PARAM_PROFILE_INT_7, profileInt7);
    }

    public void setProfileInt8(@Nullable Integer profileInt8) {
        data.put(PARAM_PROFILE_INT_8, profileInt8);
    }

    public void setProfileInt9(@Nullable Integer profileInt9) {
        data.put(PARAM_PROFILE_INT_9, profileInt9);
    }

    public void setProfileInt10(@Nullable Integer profileInt10) {
        data.put(PARAM_PROFILE_INT_10, profileInt10);
    }

    /**
     * String setters store the reference as given. An empty string is kept and serialized, while
     * null is left out of the JSON.
     */
    public void setProfileString1(@Nullable String profileString1) {
        data.put(PARAM_PROFILE_STRING_1, profileString1);
    }

    public void setProfileString2(@Nullable String profileString2) {
        data.put(PARAM_PROFILE_STRING_2, profileString2);
    }

    public void setProfileString3(@Nullable String profileString3) {
        data.put(PARAM_PROFILE_STRING_3, profileString3);
    }

    public void setProfileString4(@Nullable String profileString4) {
        data.put(PARAM_PROFILE_STRING_4, profileString4);
    }

    public void setProfileString5(@Nullable String profileString5) {
        data.put(PARAM_PROFILE_STRING_5, profileString5);
    }

    public void setProfileString6(@Nullable String profileString6) {
        data.put(PARAM_PROFILE_STRING_6, profileString6);
    }

    public void setProfileString7(@Nullable String profileString7) {
        data.put(PARAM_PROFILE_STRING_7, profileString7);
    }

    public void setProfileString8(@Nullable String profileString8) {
        data.put(PARAM_PROFILE_STRING_8, profileString8);
    }

    public void setProfileString9(@Nullable String profileString9) {
        data.put(PARAM_PROFILE_STRING_9, profileString9);
    }

    public void setProfileString10(@Nullable String profileString10) {
        data.put(PARAM_PROFILE_STRING_10, profileString10);
    }

    public void setProfileString11(@Nullable String profileString11) {
        data.put(PARAM_PROFILE_STRING_11, profileString11);
    }

    public void setProfileString12(@Nullable String profileString12) {
        data.put(PARAM_PROFILE_STRING_12, profileString12);
    }

    public void setProfileString13(@Nullable String profileString13) {
        data.put(PARAM_PROFILE_STRING_13, profileString13);
    }

    public void setProfileString14(@Nullable String profileString14) {
        data.put(PARAM_PROFILE_STRING_14, profileString14);
    }

    public void setProfileString15(@Nullable String profileString15) {
        data.put(PARAM_PROFILE_STRING_15, profileString15);
    }

    public void setProfileString16(@Nullable String profileString16) {
        data.put(PARAM_PROFILE_STRING_16, profileString16);
    }

    public void setProfileString17(@Nullable String profileString17) {
        data.put(PARAM_PROFILE_STRING_17, profileString17);
    }

    public void setProfileString18(@Nullable String profileString18) {
        data.put(PARAM_PROFILE_STRING_18, profileString18);
    }

    public void setProfileString19(@Nullable String profileString19) {
        data.put(PARAM_PROFILE_STRING_19, profileString19);
    }

    public void setProfileString20(@Nullable String profileString20) {
        data.put(PARAM_PROFILE_STRING_20, profileString20);
    }

    /**
     * Package-private, so only code in this package can set it. It writes through c.f rather than
     * calling put directly, and it takes a primitive int, so it cannot be cleared with null.
     */
    void setUpdateTime(int updateTime) {
        c.f(data, PARAM_PROFILE_UPDATE_TIME, updateTime);
    }

    /**
     * Takes the same path through c.f as setUpdateTime, and the parameter is marked non-null.
     */
    void setUserId(@NonNull String userId) {
        c.f(data, PARAM_PROFILE_USER_ID, userId);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // Builds a new object on each call, so later setter calls do not change a JSONObject
        // returned earlier.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // putOpt skips an entry whose value is null, so cleared slots vanish from the output
            // instead of appearing as JSON null. For example, setProfileFloat1(1.5f) followed by
            // setProfileString1(null) yields {"profileFloat_1":1.5}. On Android a NaN or infinite
            // Float makes the put throw JSONException, which leaves this method.
            json.putOpt(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        try {
            // Indents by two spaces per level and appends the JSON right after the class name with
            // no separator. For example, a profile with only profileInt_1 set to 3 prints the name
            // followed by a multi-line object holding "profileInt_1": 3.
            return "MRGSTrackerUserProfile" + toJson().toString(2);
        } catch (JSONException e) {
            // A JSONException from toJson, such as one from a non-finite float, is caught here so
            // toString returns text instead of throwing it. The fallback shows empty braces even
            // when the map holds data.
            return "MRGSTrackerUserProfile{}";
        }
    }

    /**
     * Package-private constructor that hands the nullable JSON text and the map to c.g. The field
     * initializer has already created the empty map before this body runs.
     */
    MRGSTrackerUserProfile(@Nullable String json) {
        c.g(data, json);
    }

}
