/*
 * Opens the color settings screen by placing SettingsColorFragment over the whole content area. It
 * applies the app theme and an optional portrait lock first.
 */
package com.talnelix.boinctasks

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.talnelix.boinctasks.fragment.SettingsColorFragment

class PreferenceColorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the views created there use it.
        setTheme(R.style.Theme_BoincTasks)
        // This reads the lateinit theApp, so the main activity must already be assigned or this
        // line throws.
        if (theApp.mbLockScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        invalidateOptionsMenu()
        // Replacing android.R.id.content fills the whole window without a layout file.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsColorFragment())
                .commit()
    }
}
