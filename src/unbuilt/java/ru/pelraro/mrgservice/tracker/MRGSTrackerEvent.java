/*
 * Mutable event bound to a required endpoint name that carries two kinds of data: fixed typed
 * slots (twenty strings, ten integers, ten floats and a level) filled through setters, and a
 * free-form extras map filled by the constructors, putParam and putParams. getEventParams rebuilds
 * a map of the slots under their PARAM_ keys on each call, and toJson merges that map and the
 * extras into one JSONObject, writing extras second. Values are read only when toJson runs, so
 * setters and puts may be called in any order beforehand. The endpoint is not written into the
 * JSON; it stays in its package-private field.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.b0.d;

/**
 * Public type whose constructors are all package-private, so instances come only from code in this
 * package, and callers then fill them through the public setters and put methods.
 */
public class MRGSTrackerEvent {

    /**
     * Wire keys for the float slots, each paired with its field in getEventParams; suffixes are
     * plain decimals without padding, so customFloat_10 is a key distinct from customFloat_1 and
     * sorts right after it.
     */
    public static final String PARAM_CUSTOM_FLOAT_1 = "customFloat_1";
    public static final String PARAM_CUSTOM_FLOAT_10 = "customFloat_10";
    public static final String PARAM_CUSTOM_FLOAT_2 = "customFloat_2";
    public static final String PARAM_CUSTOM_FLOAT_3 = "customFloat_3";
    public static final String PARAM_CUSTOM_FLOAT_4 = "customFloat_4";
    public static final String PARAM_CUSTOM_FLOAT_5 = "customFloat_5";
    public static final String PARAM_CUSTOM_FLOAT_6 = "customFloat_6";
    public static final String PARAM_CUSTOM_FLOAT_7 = "customFloat_7";
    public static final String PARAM_CUSTOM_FLOAT_8 = "customFloat_8";
    public static final String PARAM_CUSTOM_FLOAT_9 = "customFloat_9";
    /**
     * Integer slot keys, used the same way, one for each customInt field.
     */
    public static final String PARAM_CUSTOM_INT_1 = "customInt_1";
    public static final String PARAM_CUSTOM_INT_10 = "customInt_10";
    public static final String PARAM_CUSTOM_INT_2 = "customInt_2";
    public static final String PARAM_CUSTOM_INT_3 = "customInt_3";
    public static final String PARAM_CUSTOM_INT_4 = "customInt_4";
    public static final String PARAM_CUSTOM_INT_5 = "customInt_5";
    public static final String PARAM_CUSTOM_INT_6 = "customInt_6";
    public static final String PARAM_CUSTOM_INT_7 = "customInt_7";
    public static final String PARAM_CUSTOM_INT_8 = "customInt_8";
    public static final String PARAM_CUSTOM_INT_9 = "customInt_9";
    /**
     * String slot keys; there are twenty of these, numbered 1 to 20, against ten each for integers
     * and floats.
     */
    public static final String PARAM_CUSTOM_STRING_1 = "customString_1";
    public static final String PARAM_CUSTOM_STRING_10 = "customString_10";
    public static final String PARAM_CUSTOM_STRING_11 = "customString_11";
    public static final String PARAM_CUSTOM_STRING_12 = "customString_12";
    public static final String PARAM_CUSTOM_STRING_13 = "customString_13";
    public static final String PARAM_CUSTOM_STRING_14 = "customString_14";
    public static final String PARAM_CUSTOM_STRING_15 = "customString_15";
    public static final String PARAM_CUSTOM_STRING_16 = "customString_16";
    public static final String PARAM_CUSTOM_STRING_17 = "customString_17";
    public static final String PARAM_CUSTOM_STRING_18 = "customString_18";
    public static final String PARAM_CUSTOM_STRING_19 = "customString_19";
    public static final String PARAM_CUSTOM_STRING_2 = "customString_2";
    public static final String PARAM_CUSTOM_STRING_20 = "customString_20";
    public static final String PARAM_CUSTOM_STRING_3 = "customString_3";
    public static final String PARAM_CUSTOM_STRING_4 = "customString_4";
    public static final String PARAM_CUSTOM_STRING_5 = "customString_5";
    public static final String PARAM_CUSTOM_STRING_6 = "customString_6";
    public static final String PARAM_CUSTOM_STRING_7 = "customString_7";
    public static final String PARAM_CUSTOM_STRING_8 = "customString_8";
    public static final String PARAM_CUSTOM_STRING_9 = "customString_9";
    /**
     * The one slot key without a custom prefix, written last by getEventParams.
     */
    public static final String PARAM_LEVEL = "level";

    /**
     * Event name, assigned once in a constructor after d.b has been consulted; toJson never writes
     * it, so only toString and code in this package can read it.
     */
    final String endpoint;

    /**
     * Typed slots start as null and stay null until a setter runs; a setter given null returns the
     * slot to that starting state.
     */
    private String customString1;
    private String customString2;
    private String customString3;
    private String customString4;
    private String customString5;
    private String customString6;
    private String customString7;
    private String customString8;
    private String customString9;
    private String customString10;
    private String customString11;
    private String customString12;
    private String customString13;
    private String customString14;
    private String customString15;
    private String customString16;
    private String customString17;
    private String customString18;
    private String customString19;
    private String customString20;
    /**
     * Boxed Integer rather than int so that null can stand for an unset slot, distinct from a
     * stored 0.
     */
    private Integer customInt1;
    private Integer customInt2;
    private Integer customInt3;
    private Integer customInt4;
    private Integer customInt5;
    private Integer customInt6;
    private Integer customInt7;
    private Integer customInt8;
    private Integer customInt9;
    private Integer customInt10;
    /**
     * Boxed Float for the same reason; null means unset, not 0.0f.
     */
    private Float customFloat1;
    private Float customFloat2;
    private Float customFloat3;
    private Float customFloat4;
    private Float customFloat5;
    private Float customFloat6;
    private Float customFloat7;
    private Float customFloat8;
    private Float customFloat9;
    private Float customFloat10;
    /**
     * Boxed like the other slots; null until setLevel is given a value.
     */
    private Integer level;
    /**
     * Free-form parameters kept apart from the typed slots; the field is final, so the map is
     * never replaced, only changed by the constructors, putParam, putParams or whoever holds the
     * reference from getExtraParams.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * Create plain event with endpoint
     *
     * @param endpoint name of event
     */
    MRGSTrackerEvent(@NonNull String endpoint) {
        // The cast selects the Map overload, because a bare null would match both the String and
        // the Map constructors and fail to compile; the Map path then leaves extraParams empty.
        this(endpoint, (Map<String, Object>) null);
    }

    /**
     * Create Event with predefined params and endpoint
     *
     * @param endpoint name of event
     * @param event    json string representation with predefined params
     */
    MRGSTrackerEvent(@NonNull String endpoint, @Nullable String event) {
        // Throws IllegalArgumentException whenever d.b returns true for the endpoint, before any
        // field is assigned, so no partly built event is returned.
        if (d.b(endpoint)) throw new IllegalArgumentException("endpoint can't be null or empty");
        this.endpoint = endpoint;
        // Passes the still-empty extras map and the raw event string to c.g, the only step in this
        // constructor that can put entries into extras.
        c.g(extraParams, event);
    }

    /**
     * Create Event with predefined params and endpoint
     *
     * @param endpoint name of event
     * @param event    map of predefined parameters
     */
    MRGSTrackerEvent(@NonNull String endpoint, @Nullable Map<String, Object> event) {
        // Same endpoint check as the String constructor, repeated because neither of these two
        // constructors delegates to the other.
        if (d.b(endpoint)) throw new IllegalArgumentException("endpoint can't be null or empty");
        this.endpoint = endpoint;
        // Null and empty maps are both skipped, leaving extras empty; otherwise putAll copies the
        // entries, so later changes to the caller's map do not reach this event, although the
        // value objects themselves are shared.
        if (event != null && !event.isEmpty()) {
            extraParams.putAll(event);
        }
    }

    /**
     * Getters return the slot exactly as stored, null when it was never set or was set to null;
     * they never consult extraParams, so a value put there under the matching PARAM_ key is not
     * seen here.
     */
    @Nullable
    public Float getCustomFloat1() {
        return this.customFloat1;
    }

    /**
     * Getters are listed in the string order of their names, so slot 10 sits between 1 and 2; each
     * still reads its own matching field.
     */
    @Nullable
    public Float getCustomFloat10() {
        return this.customFloat10;
    }

    @Nullable
    public Float getCustomFloat2() {
        return this.customFloat2;
    }

    @Nullable
    public Float getCustomFloat3() {
        return this.customFloat3;
    }

    @Nullable
    public Float getCustomFloat4() {
        return this.customFloat4;
    }

    @Nullable
    public Float getCustomFloat5() {
        return this.customFloat5;
    }

    @Nullable
    public Float getCustomFloat6() {
        return this.customFloat6;
    }

    @Nullable
    public Float getCustomFloat7() {
        return this.customFloat7;
    }

    @Nullable
    public Float getCustomFloat8() {
        return this.customFloat8;
    }

    @Nullable
    public Float getCustomFloat9() {
        return this.customFloat9;
    }

    /**
     * Integer getters follow the same rule: the boxed value or null, never a default of 0.
     */
    @Nullable
    public Integer getCustomInt1() {
        return this.customInt1;
    }

    @Nullable
    public Integer getCustomInt10() {
        return this.customInt10;
    }

    @Nullable
    public Integer getCustomInt2() {
        return this.customInt2;
    }

    @Nullable
    public Integer getCustomInt3() {
        return this.customInt3;
    }

    @Nullable
    public Integer getCustomInt4() {
        return this.customInt4;
    }

    @Nullable
    public Integer getCustomInt5() {
        return this.customInt5;
    }

    @Nullable
    public Integer getCustomInt6() {
        return this.customInt6;
    }

    @Nullable
    public Integer getCustomInt7() {
        return this.customInt7;
    }

    @Nullable
    public Integer getCustomInt8() {
        return this.customInt8;
    }

    @Nullable
    public Integer getCustomInt9() {
        return this.customInt9;
    }

    /**
     * String getters return the stored reference; an empty string and null stay distinct here.
     */
    @Nullable
    public String getCustomString1() {
        return this.customString1;
    }

    @Nullable
    public String getCustomString10() {
        return this.customString10;
    }

    @Nullable
    public String getCustomString11() {
        return this.customString11;
    }

    @Nullable
    public String getCustomString12() {
        return this.customString12;
    }

    @Nullable
    public String getCustomString13() {
        return this.customString13;
    }

    @Nullable
    public String getCustomString14() {
        return this.customString14;
    }

    @Nullable
    public String getCustomString15() {
        return this.customString15;
    }

    @Nullable
    public String getCustomString16() {
        return this.customString16;
    }

    @Nullable
    public String getCustomString17() {
        return this.customString17;
    }

    @Nullable
    public String getCustomString18() {
        return this.customString18;
    }

    @Nullable
    public String getCustomString19() {
        return this.customString19;
    }

    @Nullable
    public String getCustomString2() {
        return this.customString2;
    }

    @Nullable
    public String getCustomString20() {
        return this.customString20;
    }

    @Nullable
    public String getCustomString3() {
        return this.customString3;
    }

    @Nullable
    public String getCustomString4() {
        return this.customString4;
    }

    @Nullable
    public String getCustomString5() {
        return this.customString5;
    }

    @Nullable
    public String getCustomString6() {
        return this.customString6;
    }

    @Nullable
    public String getCustomString7() {
        return this.customString7;
    }

    @Nullable
    public String getCustomString8() {
        return this.customString8;
    }

    @Nullable
    public String getCustomString9() {
        return this.customString9;
    }

    /**
     * Builds a new HashMap on every call from the current slot values, so the result is a snapshot
     * and writing to it does not change the event; each slot goes through c.f with its PARAM_ key,
     * the same call putParam uses for extras.
     */
    Map<String, Object> getEventParams() {
        Map<String, Object> params = new HashMap<>();

        // Strings first, then integers, floats and level; this only fixes the sequence of c.f
        // calls, since a HashMap keeps no insertion order.
        c.f(params, PARAM_CUSTOM_STRING_1, this.customString1);
        c.f(params, PARAM_CUSTOM_STRING_2, this.customString2);
        c.f(params, PARAM_CUSTOM_STRING_3, this.customString3);
        c.f(params, PARAM_CUSTOM_STRING_4, this.customString4);
        c.f(params, PARAM_CUSTOM_STRING_5, this.customString5);
        c.f(params, PARAM_CUSTOM_STRING_6, this.customString6);
        c.f(params, PARAM_CUSTOM_STRING_7, this.customString7);
        c.f(params, PARAM_CUSTOM_STRING_8, this.customString8);
        c.f(params, PARAM_CUSTOM_STRING_9, this.customString9);
        c.f(params, PARAM_CUSTOM_STRING_10, this.customString10);
        c.f(params, PARAM_CUSTOM_STRING_11, this.customString11);
        c.f(params, PARAM_CUSTOM_STRING_12, this.customString12);
        c.f(params, PARAM_CUSTOM_STRING_13, this.customString13);
        c.f(params, PARAM_CUSTOM_STRING_14, this.customString14);
        c.f(params, PARAM_CUSTOM_STRING_15, this.customString15);
        c.f(params, PARAM_CUSTOM_STRING_16, this.customString16);
        c.f(params, PARAM_CUSTOM_STRING_17, this.customString17);
        c.f(params, PARAM_CUSTOM_STRING_18, this.customString18);
        c.f(params, PARAM_CUSTOM_STRING_19, this.customString19);
        c.f(params, PARAM_CUSTOM_STRING_20, this.customString20);
        c.f(params, PARAM_CUSTOM_INT_1, this.customInt1);
        c.f(params, PARAM_CUSTOM_INT_2, this.customInt2);
        c.f(params, PARAM_CUSTOM_INT_3, this.customInt3);
        c.f(params, PARAM_CUSTOM_INT_4, this.customInt4);
        c.f(params, PARAM_CUSTOM_INT_5, this.customInt5);
        c.f(params, PARAM_CUSTOM_INT_6, this.customInt6);
        c.f(params, PARAM_CUSTOM_INT_7, this.customInt7);
        c.f(params, PARAM_CUSTOM_INT_8, this.customInt8);
        c.f(params, PARAM_CUSTOM_INT_9, this.customInt9);
        c.f(params, PARAM_CUSTOM_INT_10, this.customInt10);
        c.f(params, PARAM_CUSTOM_FLOAT_1, this.customFloat1);
        c.f(params, PARAM_CUSTOM_FLOAT_2, this.customFloat2);
        c.f(params, PARAM_CUSTOM_FLOAT_3, this.customFloat3);
        c.f(params, PARAM_CUSTOM_FLOAT_4, this.customFloat4);
        c.f(params, PARAM_CUSTOM_FLOAT_5, this.customFloat5);
        c.f(params, PARAM_CUSTOM_FLOAT_6, this.customFloat6);
        c.f(params, PARAM_CUSTOM_FLOAT_7, this.customFloat7);
        c.f(params, PARAM_CUSTOM_FLOAT_8, this.customFloat8);
        c.f(params, PARAM_CUSTOM_FLOAT_9, this.customFloat9);
        c.f(params, PARAM_CUSTOM_FLOAT_10, this.customFloat10);
        // Level is paired with PARAM_LEVEL, so an extras entry named "level" shares its key and
        // meets it in toJson.
        c.f(params, PARAM_LEVEL, this.level);

        return params;
    }

    /**
     * Returns the live map, not a copy: toJson reads it directly, and a caller who writes to the
     * returned map changes what the event serialises.
     */
    @NonNull
    Map<String, Object> getExtraParams() {
        return extraParams;
    }

    /**
     * Returns the stored level or null; getEventParams reads the field directly rather than
     * calling this.
     */
    @Nullable
    public Integer getLevel() {
        return this.level;
    }

    /**
     * Routes through c.f, the helper getEventParams uses for the slots, but targets the extras
     * map, so it never changes a typed field even when keyParam equals a PARAM_ name.
     */
    public void putParam(@Nullable String keyParam, @Nullable Object objectParam) {
        c.f(extraParams, keyParam, objectParam);
    }

    /**
     * Hands the whole incoming map to c.h with extras as the target; how null maps, null keys or
     * repeated keys are treated is decided there.
     */
    public void putParams(@Nullable Map<String, Object> params) {
        c.h(extraParams, params);
    }

    /**
     * Setters store the value as given, with no range or finiteness check; nothing is serialised
     * until toJson runs.
     */
    public void setCustomFloat1(@Nullable Float customFloat1) {
        this.customFloat1 = customFloat1;
    }

    public void setCustomFloat10(@Nullable Float customFloat10) {
        this.customFloat10 = customFloat10;
    }

    public void setCustomFloat2(@Nullable Float customFloat2) {
        this.customFloat2 = customFloat2;
    }

    public void setCustomFloat3(@Nullable Float customFloat3) {
        this.customFloat3 = customFloat3;
    }

    public void setCustomFloat4(@Nullable Float customFloat4) {
        this.customFloat4 = customFloat4;
    }

    public void setCustomFloat5(@Nullable Float customFloat5) {
        this.customFloat5 = customFloat5;
    }

    public void setCustomFloat6(@Nullable Float customFloat6) {
        this.customFloat6 = customFloat6;
    }

    public void setCustomFloat7(@Nullable Float customFloat7) {
        this.customFloat7 = customFloat7;
    }

    public void setCustomFloat8(@Nullable Float customFloat8) {
        this.customFloat8 = customFloat8;
    }

    public void setCustomFloat9(@Nullable Float customFloat9) {
        this.customFloat9 = customFloat9;
    }

    /**
     * Integer setters accept any value, including negative numbers and zero; null clears the slot.
     */
    public void setCustomInt1(@Nullable Integer customInt1) {
        this.customInt1 = customInt1;
    }

    public void setCustomInt10(@Nullable Integer customInt10) {
        this.customInt10 = customInt10;
    }

    public void setCustomInt2(@Nullable Integer customInt2) {
        this.customInt2 = customInt2;
    }

    public void setCustomInt3(@Nullable Integer customInt3) {
        this.customInt3 = customInt3;
    }

    public void setCustomInt4(@Nullable Integer customInt4) {
        this.customInt4 = customInt4;
    }

    public void setCustomInt5(@Nullable Integer customInt5) {
        this.customInt5 = customInt5;
    }

    public void setCustomInt6(@Nullable Integer customInt6) {
        this.customInt6 = customInt6;
    }

    public void setCustomInt7(@Nullable Integer customInt7) {
        this.customInt7 = customInt7;
    }

    public void setCustomInt8(@Nullable Integer customInt8) {
        this.customInt8 = customInt8;
    }

    public void setCustomInt9(@Nullable Integer customInt9) {
        this.customInt9 = customInt9;
    }

    /**
     * String setters keep the reference as given, and an empty string is stored as is rather than
     * cleared.
     */
    public void setCustomString1(@Nullable String customString1) {
        this.customString1 = customString1;
    }

    public void setCustomString10(@Nullable String customString10) {
        this.customString10 = customString10;
    }

    public void setCustomString11(@Nullable String customString11) {
        this.customString11 = customString11;
    }

    public void setCustomString12(@Nullable String customString12) {
        this.customString12 = customString12;
    }

    public void setCustomString13(@Nullable String customString13) {
        this.customString13 = customString13;
    }

    public void setCustomString14(@Nullable String customString14) {
        this.customString14 = customString14;
    }

    public void setCustomString15(@Nullable String customString15) {
        this.customString15 = customString15;
    }

    public void setCustomString16(@Nullable String customString16) {
        this.customString16 = customString16;
    }

    public void setCustomString17(@Nullable String customString17) {
        this.customString17 = customString17;
    }

    public void setCustomString18(@Nullable String customString18) {
        this.customString18 = customString18;
    }

    public void setCustomString19(@Nullable String customString19) {
        this.customString19 = customString19;
    }

    public void setCustomString2(@Nullable String customString2) {
        this.customString2 = customString2;
    }

    public void setCustomString20(@Nullable String customString20) {
        this.customString20 = customString20;
    }

    public void setCustomString3(@Nullable String customString3) {
        this.customString3 = customString3;
    }

    public void setCustomString4(@Nullable String customString4) {
        this.customString4 = customString4;
    }

    public void setCustomString5(@Nullable String customString5) {
        this.customString5 = customString5;
    }

    public void setCustomString6(@Nullable String customString6) {
        this.customString6 = customString6;
    }

    public void setCustomString7(@Nullable String customString7) {
        this.customString7 = customString7;
    }

    public void setCustomString8(@Nullable String customString8) {
        this.customString8 = customString8;
    }

    public void setCustomString9(@Nullable String customString9) {
        this.customString9 = customString9;
    }

    /**
     * Any Integer is accepted, including zero and negative numbers; null clears the level so
     * getLevel returns null again.
     */
    public void setLevel(@Nullable Integer level) {
        this.level = level;
    }

    /**
     * Produces a new JSONObject on each call. putOpt does nothing when the key or the value is
     * null, so unset slots and null extras never appear. Example: after setLevel(3) and
     * putParam("level", 7), if both maps hold "level", the result is {"level":7}, because the
     * extras loop runs second and a repeated key replaces the earlier value. A JSONException from
     * putOpt propagates, and no object is returned.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Fixed slots first, from a map freshly built by getEventParams.
        for (Map.Entry<String, Object> param : getEventParams().entrySet()) {
            json.putOpt(param.getKey(), param.getValue());
        }
        // Extras second, so under a shared key they override the slot value; the endpoint is never
        // added to the object.
        for (Map.Entry<String, Object> param : getExtraParams().entrySet()) {
            json.putOpt(param.getKey(), param.getValue());
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        // Unlike toJson, this prints every slot including the unset ones, plus the endpoint and
        // the raw extras map; string slots are quoted, so an unset one shows as 'null' in quotes.
        return "MRGSTrackerEvent{" +
                "customString1='" + customString1 + '\'' +
                ", customString2='" + customString2 + '\'' +
                ", customString3='" + customString3 + '\'' +
                ", customString4='" + customString4 + '\'' +
                ", customString5='" + customString5 + '\'' +
                ", customString6='" + customString6 + '\'' +
                ", customString7='" + customString7 + '\'' +
                ", customString8='" + customString8 + '\'' +
                ", customString9='" + customString9 + '\'' +
                ", customString10='" + customString10 + '\'' +
                ", customString11='" + customString11 + '\'' +
                ", customString12='" + customString12 + '\'' +
                ", customString13='" + customString13 + '\'' +
                ", customString14='" + customString14 + '\'' +
                ", customString15='" + customString15 + '\'' +
                ", customString16='" + customString16 + '\'' +
                ", customString17='" + customString17 + '\'' +
                ", customString18='" + customString18 + '\'' +
                ", customString19='" + customString19 + '\'' +
                ", customString20='" + customString20 + '\'' +
                ", customInt1=" + customInt1 +
                ", customInt2=" + customInt2 +
                ", customInt3=" + customInt3 +
                ", customInt4=" + customInt4 +
                ", customInt5=" + customInt5 +
                ", customInt6=" + customInt6 +
                ", customInt7=" + customInt7 +
                ", customInt8=" + customInt8 +
                ", customInt9=" + customInt9 +
                ", customInt10=" + customInt10 +
                ", customFloat1=" + customFloat1 +
                ", customFloat2=" + customFloat2 +
                ", customFloat3=" + customFloat3 +
                ", customFloat4=" + customFloat4 +
                ", customFloat5=" + customFloat5 +
                ", customFloat6=" + customFloat6 +
                ", customFloat7=" + customFloat7 +
                ", customFloat8=" + customFloat8 +
                ", customFloat9=" + customFloat9 +
                ", customFloat10=" + customFloat10 +
                ", level=" + level +
                ", endpoint='" + endpoint + '\'' +
                ", extraParams=" + extraParams +
                '}';
    }
}
