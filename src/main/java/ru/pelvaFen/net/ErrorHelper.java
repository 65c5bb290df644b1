package ru.pelvaFen.net;

import android.content.Context;

import retrofit.RetrofitError;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;

public class ErrorHelper {

    /** @return the toast text for a failed request; ctx may be null (the application is used) */
    public static String handle(Context ctx, RetrofitError error) {
        if (ctx == null) ctx = FonApplication.getInstance();
        // A null error gives the general message without a status.
        RetrofitError.Kind kind = error == null ? null : error.getKind();
        if (kind == RetrofitError.Kind.NETWORK) return ctx.getString(R.string.no_internet);
        String s = ctx.getString(R.string.general_error);
        // HTTP errors get the status code appended in brackets, such as " (404)".
        if (kind == RetrofitError.Kind.HTTP && error.getResponse() != null) {
            s += " (" + error.getResponse().getStatus() + ")";
        }
        return s;
    }
}
