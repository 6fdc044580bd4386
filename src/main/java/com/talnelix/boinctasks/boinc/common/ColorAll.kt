/*
 * Holds the table colours as Android colour ints, starting from built-in values, and lets
 * getTaskColors overwrite them from string preferences. Each preference is parsed with
 * Color.parseColor, and a missing or unparsable entry leaves the field as it was. The rest of the
 * app reads the shared instance gColorAll.
 */
package com.talnelix.boinctasks.boinc.common

import android.graphics.Color
import com.talnelix.boinctasks.gSharedPreferences

/**
 * The table colours that the colour screen (fragment.SettingsColorFragment) writes to the shared
 * preferences. E colours are for odd positions, O colours for even ones.
 */
class ColorAll {
    var allHeader = Color.parseColor("#B0BEC5")
    var allDefaultO = Color.parseColor("#FFFFFF")
    var allDefaultE = Color.parseColor("#EEEEEE")
    var taskRunningO = Color.parseColor("#C8E6C9")
    var taskRunningE = Color.parseColor("#A5D6A7")
    var taskRunningHpO = Color.parseColor("#FFE0B2")
    var taskRunningHpE = Color.parseColor("#FFCC80")
    var allSelected = Color.parseColor("#1565C0")
    var allSelectedText = Color.parseColor("#FFFFFF")
    var allText = Color.parseColor("#000000")

    /**
     * Call this after gSharedPreferences is set. Before that, or with no preferences, every field
     * keeps its current value.
     */
    fun getTaskColors() {
        allHeader = color("color_header", allHeader)
        allDefaultO = color("color_default_o", allDefaultO)
        allDefaultE = color("color_default_e", allDefaultE)
        taskRunningO = color("color_running_o", taskRunningO)
        taskRunningE = color("color_running_e", taskRunningE)
        taskRunningHpO = color("color_running_hp_o", taskRunningHpO)
        taskRunningHpE = color("color_running_hp_e", taskRunningHpE)
        allSelected = color("color_selected", allSelected)
        allSelectedText = color("color_selected_text", allSelectedText)
        allText = color("color_text", allText)
    }

    /**
     * The default passed in is the field's current value, so a bad string such as "blue-ish" keeps
     * the last good colour, which is not necessarily the built-in one.
     */
    private fun color(key: String, default: Int): Int {
        val value = gSharedPreferences?.getString(key, null) ?: return default
        return try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            default
        }
    }
}

/**
 * The tests' newProcess replaces this with a fresh instance, so readers must always go through
 * this variable.
 */
var gColorAll = ColorAll()
