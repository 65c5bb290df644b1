/*
 * Robolectric tests of the login and register forms opened from MainActivity's menu, run against
 * the shared WallServer. The first test registers a unique email. It then checks that an invalid
 * email is stopped on the device and that a wrong password leaves no saved user. Next it checks
 * that a correct login saves the user, gives them a server token, moves an earlier anonymous like
 * to their email and queues a FavoriteJob that uploads it. The second test checks the local
 * password-mismatch error and the server's refusal of an email that is already taken.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.fragments.LoginFragment;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;
import server.WallServer;

/** Register and log in from MainActivity's menu against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
    /**
     * Set by each test before it calls fill, which looks the form's views up through it.
     */
    private MainActivity mActivity;

    private void fill(String email, String pass, int button) {
        ((EditText) mActivity.findViewById(R.id.et_email)).setText(email);
        ((EditText) mActivity.findViewById(R.id.et_pass)).setText(pass);
        // Only the register form has a repeat field, so it gets the same password and passes the
        // match check.
        if (button == R.id.btn_register) ((EditText) mActivity.findViewById(R.id.et_pass_repeat)).setText(pass);
        mActivity.findViewById(button).performClick();
    }

    @Test
    public void registerThenLogInMovesLikesToTheUserAndSyncsThem() throws Exception {
        WallServer server = TestSupport.server();
        FonApplication app = FonApplication.getInstance();
        String email = "u" + System.nanoTime() + "@example.com", sid = "s" + System.nanoTime();
        // FavoriteJob requests left by earlier tests are cancelled, so the one found later comes
        // from this login.
        JobManager.instance().cancelAllForTag(FavoriteJob.TAG);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(mActivity).clickMenuItem(R.id.action_register);
        // Idling commits the fragment transaction, so the form's fields exist before fill looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        // 25 characters pass validation (4 to 32); both fields keep the same first 20.
        fill(email, "secret-secret-secret-1234", R.id.btn_register);
        // After a successful registration the container shows LoginFragment, so its appearance
        // shows that the asynchronous request came back.
        TestSupport.await(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals("secret-secret-secret", server.users.get(email));

        ImgObj img = new ImgObj();
        img.sid = sid;
        // Storing the row under the device identificator makes it a like made before anyone logged
        // in.
        img.user = app.getIdentificator();
        img.is_liked = true;
        img.save();

        // The malformed email must be caught by the form itself, with the error shown on the email
        // input layout.
        fill("not-an-email", "secret", R.id.btn_login);
        assertEquals(app.getString(R.string.error_invalid_email),
                String.valueOf(((TextInputLayout) mActivity.findViewById(R.id.et_email_input_layout)).getError()));
        fill(email, "wrong1", R.id.btn_login);
        TestSupport.await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password must not store a user.
        assertNull(app.getSavedUser());
        // The invalid email was never sent: the server would have answered "unknown email".
        assertFalse(ShadowToast.showedToast("unknown email"));

        fill(email, "secret-secret-secret-1234", R.id.btn_login);
        TestSupport.await(() -> app.getSavedUser() != null);
        User user = app.getSavedUser();
        assertEquals(email, user.getEmail());
        // The server's token table maps the token saved on the device back to this email.
        assertEquals(email, server.tokens.get(user.getAuch()));
        // Logging in moved the like's user column from the identificator to the email.
        assertEquals(email, new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle().user);

        // After the earlier cancel, the first FavoriteJob request is the one queued by this login.
        int id = JobManager.instance().getAllJobRequestsForTag(FavoriteJob.TAG).iterator().next().getJobId();
        // JobProxy.Common runs the pending request at once on this thread instead of waiting for
        // the scheduler.
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("test"), id);
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));
        assertTrue(server.favorites.get(email).contains(sid));
    }

    @Test
    public void registerShowsMismatchAndTheServersRefusal() throws Exception {
        String email = "r" + System.nanoTime() + "@example.com";
        // Putting the email on the server in advance makes a later registration of it get refused.
        // The "taken" value is checked afterwards to be unchanged.
        TestSupport.server().users.put(email, "taken");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(mActivity).clickMenuItem(R.id.action_register);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) mActivity.findViewById(R.id.et_email)).setText(email);
        ((EditText) mActivity.findViewById(R.id.et_pass)).setText("secret");
        ((EditText) mActivity.findViewById(R.id.et_pass_repeat)).setText("secreT");
        // The passwords differ only in the case of one letter, and that already counts as a
        // mismatch.
        mActivity.findViewById(R.id.btn_register).performClick();
        assertEquals(mActivity.getString(R.string.error_pass_dont_match),
                String.valueOf(((TextInputLayout) mActivity.findViewById(R.id.et_pass_repeat_input_layout)).getError()));

        // Matching passwords pass the local checks, so this time the request reaches the server,
        // which refuses the email.
        fill(email, "secret", R.id.btn_register);
        TestSupport.await(() -> "email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("taken", TestSupport.server().users.get(email));
    }
}
