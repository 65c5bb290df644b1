package ru.pelvaFen.net.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ru.pelvaFen.FonApplication;

/** The logged-in user, kept in the "user" preferences so that it survives a restart. */
public class User {

    private static final String PREFS = "user", NAME = "name", EMAIL = "email", AUCH = "auch";

    String name, email, auch;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAuch() {
        return auch;
    }

    private static SharedPreferences prefs(Context context) {
        // A null context falls back to the application.
        if (context == null) context = FonApplication.getInstance();
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String name, String auch, String email) {
        // apply() writes in the background, but load() in this process already sees the new
        // values.
        prefs(context).edit().putString(NAME, name).putString(AUCH, auch).putString(EMAIL, email).apply();
    }

    /** @return the saved user, or null when no email or token is saved */
    public static User load(Context context) {
        SharedPreferences p = prefs(context);
        User u = new User();
        // The name may be empty; only email and token are required.
        u.name = p.getString(NAME, "");
        u.email = p.getString(EMAIL, null);
        u.auch = p.getString(AUCH, null);
        // Empty counts as missing, so saving empty strings logs the user out.
        return TextUtils.isEmpty(u.email) || TextUtils.isEmpty(u.auch) ? null : u;
    }
}
