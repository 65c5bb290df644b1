package ru.pelvaFen.helpers;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;

public final class ConfigHelper {
    private ConfigHelper() {
    }

    /** The app's identifier that the server gets as "app". */
    public static String getAppRequest() {
        // This string also prefixes the FileProvider authority in PathUtils.
        return FonApplication.getInstance().getString(R.string.app);
    }

    /** Whether the paid effects are shown with a link to the PRO app. */
    public static boolean isShowPRO() {
        // Read from resources on every call, so FonApplication must already be created.
        return FonApplication.getInstance().getResources().getBoolean(R.bool.show_pro);
    }

    /** The PRO app's package. */
    public static String getPro() {
        return FonApplication.getInstance().getString(R.string.pro_package);
    }
}
