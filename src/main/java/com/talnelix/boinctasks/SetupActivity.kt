/*
 * Shows SetupFragment as the activity's whole content, using the same theme and portrait-lock
 * steps as the color settings screen.
 */
package com.talnelix.boinctasks

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.talnelix.boinctasks.fragment.SetupFragment

class SetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_BoincTasks)
        if (theApp.mbLockScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Orientation and theme are both applied before super.onCreate runs.
        super.onCreate(savedInstanceState)
        invalidateOptionsMenu()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SetupFragment())
            .commit()
    }
}
