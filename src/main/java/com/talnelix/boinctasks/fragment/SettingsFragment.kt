/*
 * Base class for the preference screens. Each subclass passes a res/xml screen id, which is
 * inflated against the app's named preferences group. While the screen is resumed, any change
 * re-reads gSetup and gColorAll, drops the app's cached tables and flags the order and size as
 * changed.
 */
package com.talnelix.boinctasks.fragment

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.theApp

/**
 * A settings screen built from a res/xml screen, kept in the app's shared preferences. A changed
 * value is read again at once, and MainActivity rebuilds its tables when it resumes.
 */
abstract class SettingsFragment(private val screen: Int) : PreferenceFragmentCompat() {
    /**
     * Kept in a field so the same listener object is unregistered later, and so it stays reachable
     * while registered, since SharedPreferences holds its listeners weakly.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        gSetup.getSetup()
        gColorAll.getTaskColors()
        // Nulling the tables makes MainActivity build them again with the new colours and sizes.
        theApp.mResultTable = null
        theApp.mProjectTable = null
        theApp.mTransferTable = null
        theApp.mMessageTable = null
        theApp.mComputerTable = null
        theApp.mbOrderAndSizeChanged = true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before inflating, because the screen's preferences read and write the
        // manager's file.
        preferenceManager.sharedPreferencesName = getString(R.string.shared_preferences_group)
        setPreferencesFromResource(screen, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so changes made while the screen is not
        // resumed are not handled here.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(changed)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(changed)
        super.onPause()
    }
}
