package ru.pelvaFen.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** The system's "set as" intent for the image at uri. */
    public static Intent createIntentSetWallpaper(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, "image/*");
        // Repeats the type as an extra for receivers that read it from there rather than from the
        // type.
        intent.putExtra("mimeType", "image/*");
        return intent;
    }

    /** Opens the store page of the package, or its web page when no store app is there. */
    public static void openAppInMarket(Activity activity, String packageName, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (newTask) {
            // Needed when activity is not the task to open it in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused, flags kept; only the data changes to the web page.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            activity.startActivity(intent);
        }
    }
}
