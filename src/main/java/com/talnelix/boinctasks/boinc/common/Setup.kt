/*
 * Holds three display settings and reloads them from string preferences through getSetup. The app
 * reads the shared instance gSetup.
 */
package com.talnelix.boinctasks.boinc.common

import com.talnelix.boinctasks.gSharedPreferences

/**
 * The setup values that the setup screen (fragment.SetupFragment) writes to the shared
 * preferences.
 */
class Setup {
    /** Refresh rate in timer ticks of 500 ms. */
    var mRate = 4
    /** Added to the table text size; 1 leaves the size as it is. */
    var mTableText = 1
    /** Row height in dp; 1 or less leaves the layout's height. */
    var mTableHeight = 40f

    /**
     * The values are stored as strings, so each one is parsed. A missing or unparsable entry, such
     * as "fast" for the rate, keeps the current value, and with no preferences nothing changes.
     */
    fun getSetup() {
        val preferences = gSharedPreferences ?: return
        // The default of 4 ticks of 500 ms gives a refresh every 2 s.
        mRate = preferences.getString(KEY_RATE, null)?.toIntOrNull() ?: mRate
        mTableText = preferences.getString(KEY_TABLE_TEXT, null)?.toIntOrNull() ?: mTableText
        mTableHeight = preferences.getString(KEY_TABLE_HEIGHT, null)?.toFloatOrNull() ?: mTableHeight
    }

    companion object {
        const val KEY_RATE = "setup_rate"
        const val KEY_TABLE_TEXT = "setup_table_text"
        const val KEY_TABLE_HEIGHT = "setup_table_height"
    }
}

var gSetup = Setup()
