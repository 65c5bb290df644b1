/*
 * Background job that sends the ids of the saved user's liked images to the server as one
 * comma-separated string. start() schedules it to run at once. onRunJob reads the liked rows
 * stored under the user's email, attaches the auth data and returns SUCCESS only when the reply's
 * mass field equals "ok", ignoring case.
 */
package ru.pelvaFen.wallpapers.evernote.favorite;

import androidx.annotation.NonNull;

import com.activeandroid.query.Select;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.BaseResponse;

/** Sends the saved user's liked images to the server. */
public class FavoriteJob extends Job {

    public static final String TAG = "favorite_job";

    public static void start() {
        new JobRequest.Builder(TAG).startNow().build().schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        User user = FonApplication.getInstance().getSavedUser();
        if (user == null) {
            // With no logged-in user there is no email to query or authenticate with, so the run
            // fails.
            return Result.FAILURE;
        }
        StringBuilder ids = new StringBuilder();
        for (ImgObj item : new Select().from(ImgObj.class).where("user = ? and is_liked = ?", user.getEmail(), 1).execute()) {
            // The comma goes in only after the first id: sids a, b and c give "a,b,c". If nothing
            // is liked, an empty string is sent.
            ids.append(ids.length() > 0 ? "," : "").append(item.getSid());
        }
        Map<String, String> auth = new HashMap<>();
        RequestHelper.putAuthData(auth);
        try {
            BaseResponse res = HttpHelper.getInstance().getHttpService().sendFavorites(auth, ids.toString());
            return res != null && "ok".equalsIgnoreCase(res.getMass()) ? Result.SUCCESS : Result.FAILURE;
        } catch (RetrofitError e) {
            // Retrofit's network and HTTP errors also end the run as FAILURE instead of escaping
            // the job.
            return Result.FAILURE;
        }
    }
}
