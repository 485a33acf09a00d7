// Stand-in for Capacitor's Bridge (see README): the page posts each call as JSON (callbackId, pluginId,
// methodName, options) to the "androidBridge" JavaScript interface, and gets the answer back through
// window.Capacitor.fromNative.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    static final int PERMISSION_REQUEST = 9538;
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    Plugin permissionPlugin;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) throws Exception {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin p = c.getDeclaredConstructor().newInstance();
            p.bridge = this;
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        // This stub runs each plugin method on the UI thread, unlike Capacitor, which runs plugin
        // methods on a background plugin thread.
        activity.runOnUiThread(() -> {
            PluginCall call;
            try {
                call = new PluginCall(this, new JSONObject(message));
            } catch (Exception e) {
                return;
            }
            try {
                Plugin plugin = plugins.get(call.pluginId());
                Method m = plugin.getClass().getMethod(call.methodName(), PluginCall.class);
                if (!m.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(call.methodName());
                }
                m.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (Exception e) {
                call.reject("Not implemented: " + call.pluginId() + "." + call.methodName(), "UNIMPLEMENTED");
            }
        });
    }

    void send(JSObject answer) {
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + answer + ")", null));
    }
}
