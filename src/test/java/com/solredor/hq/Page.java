package com.solredor.hq;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;

/** The page's side of the bridge: posts a call to CFNative and reads the answer sent back. */
final class Page {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    private Page() {
    }

    static void post(MainActivity app, String method, String options) {
        WebView wv = app.getBridge().getWebView();
        ((Bridge) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
                "{callbackId:'7',pluginId:'CFNative',methodName:'" + method + "',options:" + options + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer that reached the page, or null. */
    static JSONObject answer(MainActivity app) throws Exception {
        String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null || !js.startsWith(ANSWER) ? null : new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
    }

    static JSONObject call(MainActivity app, String method, String options) throws Exception {
        post(app, method, options);
        return answer(app);
    }
}
