package ru.pelvaFen.ui.settings;

import android.content.Context;

import ru.pelvaFen.net.HttpHelper;

public final class DomainHelper {
    private DomainHelper() {
    }

    /** The URL of the image's preview of the given size on the site. */
    public static String getUrl(Context context, int quality, String sid) {
        // context is not used. BASE_URL is read on each call, so a change to it applies to later
        // URLs.
        return HttpHelper.BASE_URL + "/preview/" + quality + "/" + sid + ".jpg";
    }
}
