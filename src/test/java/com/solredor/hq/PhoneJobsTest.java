/*
 * Calls the activity's phone helpers through the page bridge and checks each answer against
 * Robolectric's shadows: camera permission, the app-settings intent, ringer mode, haptics and
 * opening links. A permission request finishes in two steps, so askCamera posts the call, hands
 * the activity the dialog's result, and only then reads the answer. Browsers are made to appear by
 * registering an activity with an https VIEW filter, and start gives each test a new activity.
 */
package com.solredor.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.HapticFeedbackConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private MainActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the answer's data; getJSONObject throws if the call was rejected instead.
     */
    private JSONObject data(String method, String options) throws Exception {
        return Page.call(app, method, options).getJSONObject("data");
    }

    private String cameraState() throws Exception {
        return data("permissionStatus", "{name:'camera'}").getString("state");
    }

    /** Asks for the camera, then answers Android's dialog with the given result. */
    private JSONObject askCamera(int result) throws Exception {
        Page.post(app, "requestPermission", "{name:'camera'}");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // The camera name must map to Android's CAMERA permission.
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The dialog result alone doesn't change what Robolectric reports as granted, so a
            // grant is also recorded on the application for the later checks.
            shadowOf(app.getApplication()).grantPermissions(CAMERA);
        }
        // BridgeActivity forwards a result to the waiting plugin only when its code is
        // Bridge.PERMISSION_REQUEST, so the request's own code is passed back.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return Page.answer(app).getJSONObject("data");
    }

    /**
     * Registers pkg's Browser activity for https VIEW links with the DEFAULT and BROWSABLE
     * categories, so that link resolution finds it.
     */
    private void installBrowser(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Browser");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void cameraGoesFromPromptToDeniedToDeniedForeverAndOtherNamesAreUnavailable() throws Exception {
        // Names other than camera are unavailable for both calls and never open Android's dialog.
        assertEquals("unavailable", data("permissionStatus", "{name:'microphone'}").getString("state"));
        assertEquals("unavailable", data("requestPermission", "{name:'microphone'}").getString("state"));
        assertNull(shadowOf(app).getLastRequestedPermission());
        assertEquals("prompt", cameraState());
        // With the rationale flag on, a denial reads as denied; with the flag off and the
        // permission still not granted, the state becomes denied_forever.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        JSONObject answer = askCamera(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", answer.getString("state"));
        assertTrue(answer.getBoolean("asked"));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        assertEquals("denied_forever", cameraState());
    }

    @Test
    public void cameraPermissionGrantedByTheUserAndThenAnsweredAtOnce() throws Exception {
        assertEquals("granted", askCamera(PackageManager.PERMISSION_GRANTED).getString("state"));
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // After a grant, a second request answers at once without a new dialog, so the last
        // request is still the same object.
        Page.post(app, "requestPermission", "{name:'camera'}");
        assertSame(asked, shadowOf(app).getLastRequestedPermission());
        assertEquals("granted", Page.answer(app).getJSONObject("data").getString("state"));
    }

    @Test
    public void openAppSettingsOpensThisAppsDetails() throws Exception {
        // Expects opened to be true and an app-details settings intent for this package to be
        // started.
        assertTrue(data("openAppSettings", "{}").getBoolean("opened"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        assertEquals("package:com.solredor.hq", i.getDataString());
    }

    @Test
    public void ringerModeMapsEachMode() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Vibrate is covered in MainActivityTest, which leaves silent and normal to check here.
        assertEquals("silent", data("ringerMode", "{}").getString("mode"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals("normal", data("ringerMode", "{}").getString("mode"));
    }

    @Test
    public void hapticConfirmsOnTheWebView() throws Exception {
        assertTrue(Page.call(app, "haptic", "{}").getBoolean("success"));
        // The confirm haptic must be played on the WebView itself.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(app.getBridge().getWebView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void openInChromeFallsBackToAnyBrowserThenRejects() throws Exception {
        // Without this, Robolectric starts intents that no activity matches, so the no-browser
        // rejection could never happen.
        shadowOf(app.getApplication()).checkActivities(true);
        JSONObject none = Page.call(app, "openInChrome", "{url:'https://shell.example/x'}");
        assertEquals("no browser", none.getJSONObject("error").getString("message"));
        installBrowser("org.other.browser");
        assertEquals("browser", data("openInChrome", "{url:'https://shell.example/x'}").getString("opened"));
        // A browser other than Chrome gets an intent with no package, so any browser may take it.
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());
        installBrowser("com.android.chrome");
        assertEquals("chrome", data("openInChrome", "{url:'https://shell.example/x'}").getString("opened"));
        // Once Chrome is installed it is chosen by package and gets the same URL.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.chrome", i.getPackage());
        assertEquals("https://shell.example/x", i.getDataString());
    }

    @Test
    public void hasBrowserTellsWhetherAnyAppOpensHttpsLinks() throws Exception {
        // A fresh package manager has no app for https links.
        assertFalse(data("hasBrowser", "{}").getBoolean("browser"));
        installBrowser("org.other.browser");
        assertTrue(data("hasBrowser", "{}").getBoolean("browser"));
    }
}
