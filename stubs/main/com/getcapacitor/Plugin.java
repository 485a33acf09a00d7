// Stand-in for Capacitor's Plugin (see README): what a plugin reaches through the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    protected Bridge bridge;
    private PluginCall permissionCall;
    private String permissionCallback;

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** Asks Android for the alias's permissions; the answer goes to the named callback with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) {
                permissionCall = call;
                permissionCallback = callbackName;
                bridge.permissionPlugin = this;
                getActivity().requestPermissions(p.strings(), Bridge.PERMISSION_REQUEST);
                return;
            }
        }
        call.reject("No permission alias " + alias);
    }

    void permissionsAnswered() throws Exception {
        Method m = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
        m.setAccessible(true);
        m.invoke(this, permissionCall);
    }
}
