package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * JSON reading helpers.
 */
final class MRGSJson {
    private MRGSJson() {
    }

    /**
     * The value under key as text; "" when the key is absent or JSON null.
     */
    @NonNull
    static String optString(@NonNull JSONObject obj, @NonNull String key) {
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }
}
