// Stand-in for android-browser-helper's LauncherActivity, which no registry here serves (see README):
// opens the start URL from the activity's meta-data in the Custom Tabs provider that androidx.browser
// finds, else in a browser, then finishes.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public class LauncherActivity extends Activity {
    static final String START_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url;
        try {
            url = Uri.parse(getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString(START_URL));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String provider = CustomTabsClient.getPackageName(this, null);
        if (provider != null) {
            CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
            tab.intent.setPackage(provider);
            tab.launchUrl(this, url);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
        finish();
    }
}
