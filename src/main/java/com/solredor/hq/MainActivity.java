/*
 * Starts the app's web shell: it registers the native plugin, then either hands off to the trusted
 * web activity launcher or keeps the system splash screen up until the page signals that it has
 * painted. It also sets up the Capacitor WebView. Painting is detected by polling a page flag, and
 * the wait is capped at four seconds.
 */
package com.solredor.hq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final long HOLD_MAX_MS = 4000;
    private long started;
    private volatile boolean webPainted = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which builds the bridge.
        registerPlugin(CFNativePlugin.class);
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        if (handOffToTwa(savedInstanceState)) {
            return;
        }
        this.started = SystemClock.uptimeMillis();
        splash.setKeepOnScreenCondition(() -> {
            return !this.webPainted && SystemClock.uptimeMillis() - this.started < HOLD_MAX_MS;
        });
        super.onCreate(savedInstanceState);
        allowSoundWithoutTap();
        useOurChromeClient();
        this.handler.postDelayed(this::checkPainted, 60L);
    }

    private boolean handOffToTwa(Bundle savedInstanceState) {
        // The hand-off happens only in the twa build variant and only on a fresh start, never
        // after a recreation.
        if (!"twa".equals(BuildConfig.CF_SHELL) || savedInstanceState != null) {
            return false;
        }
        String tabPkg;
        try {
            tabPkg = CustomTabsClient.getPackageName(this, null);
        } catch (Throwable th) {
            return false;
        }
        // Without a Custom Tabs capable browser, the activity falls back to the WebView shell.
        if (tabPkg == null) {
            return false;
        }
        // super.onCreate still runs before finish, and returning true makes onCreate skip the
        // WebView setup.
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TwaLauncherActivity.class));
        finish();
        return true;
    }

    private void allowSoundWithoutTap() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                // Lets page media play without a user gesture.
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        } catch (Exception e) {
        }
    }

    private void useOurChromeClient() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.setWebChromeClient(new CFChromeClient(getBridge()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Polls every 80 ms after a first delay of 60 ms; reaching HOLD_MAX_MS sets webPainted itself,
     * which stops the polling and releases the splash condition.
     */
    private void checkPainted() {
        if (this.webPainted) {
            return;
        }
        if (SystemClock.uptimeMillis() - this.started >= HOLD_MAX_MS) {
            this.webPainted = true;
            return;
        }
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                // evaluateJavascript reports its result as a JSON string, so only a painted page
                // yields exactly "true".
                wv.evaluateJavascript("window.__cfPainted===true", v -> {
                    if ("true".equals(v)) {
                        this.webPainted = true;
                    }
                });
            }
        } catch (Exception e) {
        }
        this.handler.postDelayed(this::checkPainted, 80L);
    }
}
