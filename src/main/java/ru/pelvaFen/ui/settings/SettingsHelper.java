package ru.pelvaFen.ui.settings;

import android.content.Context;

import ru.pelvaFen.helpers.SettingsPref;

public final class SettingsHelper {
    /**
     * Key in the SettingsPref.PREFS file. Whatever writes the setting must use the same file and
     * key.
     */
    public static final String KEY_SAVE_FILE = "save_file";

    private SettingsHelper() {
    }

    /** Whether a downloaded image is kept after it was set as the wallpaper (yes when unset). */
    public static boolean isSaveFile(Context context) {
        return context.getSharedPreferences(SettingsPref.PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SAVE_FILE, true);
    }
}
