package com.talnelix.boinctasks.fragment

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boinctasks.R

/**
 * The colour screen: one colour list for each table colour.
 */
class SettingsColorFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = getString(R.string.shared_preferences_group)
        setPreferencesFromResource(R.xml.color, rootKey)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(settingsChanged)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(settingsChanged)
        super.onPause()
    }
}
