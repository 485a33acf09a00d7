/*
 * Checks that TwaLauncherActivity finishes right after opening the start URL, and which package
 * the opened intent names. launch builds a new activity each time, so the package manager state
 * set up between calls decides the choice.
 */
package com.solredor.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TwaLauncherTest {
    private static Intent launch() {
        TwaLauncherActivity twa = Robolectric.buildActivity(TwaLauncherActivity.class).setup().get();
        assertTrue(twa.isFinishing());
        Intent opened = shadowOf(twa).getNextStartedActivity();
        assertEquals("https://shell.example/", opened.getDataString());
        return opened;
    }

    @Test
    public void opensTheStartUrlInACustomTabsProviderElseInABrowser() {
        // With no Custom Tabs service installed, the intent names no package, so any browser may
        // open it.
        assertNull(launch().getPackage());

        // Registers an app with a VIEW activity and a service for the Custom Tabs action; the
        // intent must then name that app's package.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.tabs", "org.tabs.Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.tabs", "org.tabs.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        assertEquals("org.tabs", launch().getPackage());
    }
}
