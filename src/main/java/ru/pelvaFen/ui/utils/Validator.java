package ru.pelvaFen.ui.utils;

import android.util.Patterns;

public final class Validator {
    private Validator() {
    }

    public static boolean isEmailValid(String email) {
        // null is invalid, and the whole string must match the platform's email pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** True when the text's length lies between min and max, both included. */
    public static boolean length(String text, int min, int max) {
        // For example length("abc", 4, 32) is false and length("abcd", 4, 32) is true.
        return text != null && text.length() >= min && text.length() <= max;
    }
}
