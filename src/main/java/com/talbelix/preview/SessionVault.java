package com.talbelix.preview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private store of the session values: "session", "sessionExpires", "pending" and
 * "mutation". Writes are committed at once, so a record survives the app stopping mid-request.
 */
final class SessionVault {
    final SharedPreferences preferences;

    SessionVault(Context context) {
        preferences = context.getSharedPreferences("als_session", Context.MODE_PRIVATE);
    }

    /**
     * Never null: an absent value reads as empty.
     */
    String get(String key) { return preferences.getString(key, ""); }

    /**
     * A null value removes the key.
     */
    void put(String key, String value) {
        if (value == null) preferences.edit().remove(key).commit();
        else preferences.edit().putString(key, value).commit();
    }
}
