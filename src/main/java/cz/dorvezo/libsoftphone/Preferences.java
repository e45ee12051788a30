package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The library's settings, kept in the app's SharedPreferences.
 */
public class Preferences {
    /**
     * How calls join Android's telecom: "bestEffort" through a self-managed account, "managed"
     * through a system-managed one, anything else not at all. Null until the app sets it.
     */
    public final Value callIntegrationMode = new Value("callIntegrationMode");

    public static class Value {
        private final String key;

        Value(String key) {
            this.key = key;
        }

        public String get() {
            return storage().getString(key, null);
        }

        public void set(String value) {
            storage().edit().putString(key, value).apply();
        }

        private static SharedPreferences storage() {
            return AndroidUtil.getContext().getSharedPreferences("libsoftphone", Context.MODE_PRIVATE);
        }
    }
}
