// Stand-in for Capacitor's PluginCall (see README): one call from the page, answered through the bridge.
package com.getcapacitor;

import org.json.JSONObject;

/**
 * Options come from the message's options object, or an empty one if absent; a getter gives its
 * default for a value of another type, and answers carry the call's IDs.
 */
public class PluginCall {
    private final Bridge bridge;
    private final JSONObject message;
    private final JSONObject options;

    PluginCall(Bridge bridge, JSONObject message) {
        this.bridge = bridge;
        this.message = message;
        JSONObject o = message.optJSONObject("options");
        this.options = o != null ? o : new JSONObject();
    }

    String pluginId() {
        return message.optString("pluginId");
    }

    String methodName() {
        return message.optString("methodName");
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = options.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = options.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer(true, "data", data);
    }

    public void reject(String msg) {
        reject(msg, null);
    }

    public void reject(String msg, String code) {
        answer(false, "error", new JSObject().put("message", msg).put("code", code));
    }

    private void answer(boolean success, String key, JSObject body) {
        JSObject m = new JSObject().put("callbackId", message.opt("callbackId")).put("pluginId", pluginId());
        bridge.send(m.put("methodName", methodName()).put("success", success).put(key, body));
    }
}
