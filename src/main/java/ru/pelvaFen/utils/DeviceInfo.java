package ru.pelvaFen.utils;

import android.os.Build;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The manufacturer and model, e.g. "Xiaomi Mi 9", without the manufacturer twice. */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // The prefix check ignores case: MANUFACTURER "samsung" with MODEL "SM-G991B" gives
        // "samsung SM-G991B".
        return model.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()) ? model : Build.MANUFACTURER + " " + model;
    }
}
