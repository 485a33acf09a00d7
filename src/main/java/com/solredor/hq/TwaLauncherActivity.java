/*
 * Adds no code of its own, so every launch step comes from the library's LauncherActivity.
 */
package com.solredor.hq;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public class TwaLauncherActivity extends LauncherActivity {
}
