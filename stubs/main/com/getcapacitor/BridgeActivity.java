// Stand-in for Capacitor's BridgeActivity (see README): makes the WebView and the Bridge with the
// registered plugins, and loads the app's page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin classes registered before onCreate go into the bridge built there; the WebView then loads
 * a fixed localhost URL, and permission answers reach the plugin that last asked.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        try {
            bridge = new Bridge(this, webView, initialPlugins);
        } catch (Exception e) {
            throw new IllegalStateException("A plugin couldn't be made", e);
        }
        webView.loadUrl("https://localhost/");
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Bridge.PERMISSION_REQUEST && bridge.permissionPlugin != null) {
            try {
                bridge.permissionPlugin.permissionsAnswered();
            } catch (Exception e) {
                throw new IllegalStateException("The permission callback failed", e);
            }
        }
    }
}
