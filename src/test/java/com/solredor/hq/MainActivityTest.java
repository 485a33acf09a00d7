/*
 * Builds MainActivity under Robolectric and checks how it wires the WebView, answers the ringer
 * mode, holds the splash screen and filters web permission requests. Splash timing is driven by
 * moving the main looper's clock with pass and reading the hold through held. The page's paint
 * check is answered by hand through the callback of the last evaluated script.
 */
package com.solredor.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs the content view's pre-draw listeners; true means one of them cancelled the draw, which
     * is how the test sees that the splash is still held.
     */
    private static boolean held(MainActivity app) {
        return app.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsWithTheBridgeAndAnswersTheRingerMode() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = app.getBridge().getWebView();
        // The bridge's WebView must be the first child of the content view.
        assertSame(wv, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(shadowOf(wv).getWebChromeClient() instanceof CFChromeClient);
        assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());

        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        JSONObject answer = Page.call(app, "ringerMode", "{}");
        // Page always posts callbackId '7', so seeing it here shows the answer is tied to the
        // call.
        assertEquals("7", answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        assertEquals("vibrate", answer.getJSONObject("data").getString("mode"));
    }

    @Test
    public void splashHoldsUntilThePageIsPainted() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(held(app));
        pass(60);
        // By 60 ms the activity has asked the page whether it has painted; a false reply keeps the
        // splash, and only a true reply lets it go.
        assertEquals("window.__cfPainted===true", shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript());
        shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(held(app));
        shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(held(app));
    }

    @Test
    public void splashLetsGoAfterFourSecondsWithoutPaint() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash is still held at 3.9 s; the next 100 ms reaches four seconds, and then the
        // splash is released with no reply from the page.
        pass(3900);
        assertTrue(held(app));
        pass(100);
        assertFalse(held(app));
    }

    /**
     * A PermissionRequest for video capture from a given origin that records whether grant or deny
     * was called; none means neither was.
     */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        String answer = "none";

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void webPermissionsPassOnlyForOurHttpsOrigins() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only https origins on the shell host or on a subdomain of the hub host pass; the evilhub
        // case shows that a host which merely ends in the same letters, without a dot, is denied.
        String[][] cases = {
            {"https://shell.example", "granted"}, {"https://a.hub.example", "granted"}, {"http://shell.example", "denied"},
            {"https://other.example", "denied"}, {"https://evilhub.example", "denied"}, {"data:text/html,x", "denied"},
        };
        for (String[] c : cases) {
            Request r = new Request(c[0]);
            shadowOf(app.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(r);
            // The origin is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], r.answer);
        }
    }
}
