/*
 * Denies web content permission requests unless their origin passes ourOrigin, and hands passing
 * requests on to the inherited bridge handling.
 */
package com.solredor.hq;

import android.net.Uri;
import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public class CFChromeClient extends BridgeWebChromeClient {
    public CFChromeClient(Bridge bridge) {
        super(bridge);
    }

    static boolean ourOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        String host = origin.getHost();
        // A missing host, or any scheme other than https, is refused, so plain http from a listed
        // host still fails.
        if (host == null || !"https".equals(origin.getScheme())) {
            return false;
        }
        return host.equals("localhost") || host.equals("shell.example") || host.equals("hub.example") || host.endsWith(".hub.example");
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (!ourOrigin(request.getOrigin())) {
            request.deny();
        } else {
            super.onPermissionRequest(request);
        }
    }
}
