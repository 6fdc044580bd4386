package com.talnelix.boinctasks.fragment

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.theApp

/**
 * The setup screen: refresh rate, table text size and row height.
 */
class SetupFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = getString(R.string.shared_preferences_group)
        setPreferencesFromResource(R.xml.setup, rootKey)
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

/**
 * Rereads the setup values and colours, and has MainActivity rebuild its tables when it resumes.
 */
internal val settingsChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
    gSetup.getSetup()
    gColorAll.getTaskColors()
    theApp.mResultTable = null
    theApp.mProjectTable = null
    theApp.mTransferTable = null
    theApp.mMessageTable = null
    theApp.mComputerTable = null
    theApp.mbOrderAndSizeChanged = true
}
