package ru.pelvaFen.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** The app's toast: a plain Toast shown near the bottom of the screen. */
public final class CustomToast {
    private CustomToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // The offset is 120 px above the bottom, in pixels rather than dp.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120);
        return toast;
    }
}
