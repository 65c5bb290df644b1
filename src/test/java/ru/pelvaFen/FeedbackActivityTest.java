/*
 * Robolectric tests of the feedback screen against the WallServer from TestSupport. The first test
 * opens the screen from MainActivity's menu and checks that an empty message only gives an error
 * toast. It then sends a unique message and checks each field the server recorded. The second test
 * removes the active network to get the offline toast. It then points HttpHelper.BASE_URL at a
 * closed port to force a transport error, and checks that nothing was recorded and the screen
 * stayed open.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.ui.activities.FeedbackActivity;
import ru.pelvaFen.ui.activities.MainActivity;
import server.WallServer;

/** The Feedback menu item's screen sends a message to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyMessageIsRefusedThenMessageIsSentAndScreenCloses() throws Exception {
        // The server handle is kept so that its feedback list can be searched at the end.
        WallServer server = TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // Building FeedbackActivity from the intent MainActivity actually started shows that the
        // menu item launches this screen, with the same extras.
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("Ann");
        ((EditText) a.findViewById(R.id.et_email)).setText("ann@example.com");

        a.findViewById(R.id.btn_send).performClick();
        // Name and email are filled but the message is empty, so the click must stop at the input
        // error toast.
        assertEquals(a.getString(R.string.error_input_message), ShadowToast.getTextOfLatestToast());

        // nanoTime makes the text unique, so this test's record can be found among those left by
        // other tests on the shared server.
        String text = "Hello " + System.nanoTime();
        ((EditText) a.findViewById(R.id.et_msg)).setText(text);
        a.findViewById(R.id.btn_send).performClick();
        // Sending happens off the main thread, and the activity finishes itself only after a
        // success, so the test waits for that.
        TestSupport.await(a::isFinishing);
        assertEquals(a.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        // The empty message was not sent: the server's refusal would have shown the error toast.
        assertEquals(2, ShadowToast.shownToastCount());

        // get() throws if no record has this text, which fails the test when the message never
        // reached the server.
        Map<String, String> f = server.feedback.stream().filter(m -> text.equals(m.get("text"))).findFirst().get();
        assertEquals("Ann", f.get("name"));
        assertEquals("ann@example.com", f.get("from"));
        assertEquals(a.getString(R.string.app), f.get("app"));
        assertEquals(Build.VERSION.RELEASE, f.get("os"));
        assertEquals("1", f.get("vr"));
        assertEquals(FonApplication.getInstance().getIdentificator(), f.get("id"));
        assertTrue(f.get("md"), f.get("md").contains(Build.MODEL));
        // The resolution must look like WIDTHxHEIGHT with positive numbers and no leading zero:
        // 1080x1920 passes, 0x1920 does not.
        assertTrue(f.get("res"), f.get("res").matches("[1-9]\\d*x[1-9]\\d*"));
        // The request's values (auth id, personal data) stay out of the device log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(text) || l.msg.contains(f.get("id"))));
    }

    @Test
    public void noConnectionOrATransportErrorShowsItsToast() throws Exception {
        // The server is shared between tests, so the count of earlier records is taken as the
        // baseline.
        int sent = TestSupport.server().feedback.size();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_msg)).setText("Hi");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be put back for the transport-error half.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the click must end at the no_internet toast without trying a
        // request.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.btn_send).performClick();
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        String url = HttpHelper.BASE_URL;
        // Port 0 binds a free port. Closing the socket at the end of the try leaves a port that
        // nothing listens on, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpHelper.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        try {
            a.findViewById(R.id.btn_send).performClick();
            // The failure comes back asynchronously, so the test waits until the error toast is
            // the latest one.
            TestSupport.await(() -> a.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring in finally keeps a failed wait from leaving later tests pointed at the
            // closed port.
            HttpHelper.BASE_URL = url;
        }
        // A transport error must leave the form open for a retry and add nothing to the server's
        // feedback.
        assertFalse(a.isFinishing());
        assertEquals(sent, TestSupport.server().feedback.size());
    }
}
