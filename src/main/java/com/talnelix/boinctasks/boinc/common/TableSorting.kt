/*
 * Holds a sort column index and a direction flag for each table, shared through gTableSorting.
 * restore loads all of them from the shared preferences at once, using the current values as
 * defaults. save writes only the pair for the tab it is given, so changing one table's sorting
 * never touches the stored sorting of another.
 */
package com.talnelix.boinctasks.boinc.common

import com.talnelix.boinctasks.TAB_STATE_COMPUTERS
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.gSharedPreferences

/**
 * Sort column and direction of each table, kept in the app's shared preferences.
 */
class TableSorting {
    /**
     * This is the tasks table's column: save stores it under TAB_STATE_TASKS, with keys named
     * "results".
     */
    var mResults = 0
    var mResultsDirection = false
    var mProjects = 0
    var mProjectDirection = false
    var mTransfers = 0
    var mMessages = 0
    var mMessagesDirection = false
    var mComputers = 1
    var mComputerDirection = false

    /**
     * Returns with nothing changed if the preferences are not set yet. A key that was never saved
     * keeps the field's current value.
     */
    fun restore() {
        val preferences = gSharedPreferences ?: return
        mResults = preferences.getInt(KEY_RESULTS, mResults)
        mResultsDirection = preferences.getBoolean(KEY_RESULTS_DIRECTION, mResultsDirection)
        mProjects = preferences.getInt(KEY_PROJECTS, mProjects)
        mProjectDirection = preferences.getBoolean(KEY_PROJECTS_DIRECTION, mProjectDirection)
        mMessages = preferences.getInt(KEY_MESSAGES, mMessages)
        mMessagesDirection = preferences.getBoolean(KEY_MESSAGES_DIRECTION, mMessagesDirection)
        mComputers = preferences.getInt(KEY_COMPUTERS, mComputers)
        mComputerDirection = preferences.getBoolean(KEY_COMPUTERS_DIRECTION, mComputerDirection)
    }

    /**
     * Stores the sorting of the table that state names (projects, tasks, messages or computers).
     */
    fun save(state: Int) {
        // With no preferences, nothing is stored.
        val editor = gSharedPreferences?.edit() ?: return
        // A state with no branch here, such as TAB_STATE_TRANSFERS, leaves the editor empty, and
        // apply then writes nothing.
        when (state) {
            TAB_STATE_PROJECTS -> editor.putInt(KEY_PROJECTS, mProjects).putBoolean(KEY_PROJECTS_DIRECTION, mProjectDirection)
            TAB_STATE_TASKS -> editor.putInt(KEY_RESULTS, mResults).putBoolean(KEY_RESULTS_DIRECTION, mResultsDirection)
            TAB_STATE_MESSAGES -> editor.putInt(KEY_MESSAGES, mMessages).putBoolean(KEY_MESSAGES_DIRECTION, mMessagesDirection)
            TAB_STATE_COMPUTERS -> editor.putInt(KEY_COMPUTERS, mComputers).putBoolean(KEY_COMPUTERS_DIRECTION, mComputerDirection)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later restore in the same process already sees the new values.
        editor.apply()
    }

    private companion object {
        const val KEY_RESULTS = "sort_results"
        const val KEY_RESULTS_DIRECTION = "sort_results_direction"
        const val KEY_PROJECTS = "sort_projects"
        const val KEY_PROJECTS_DIRECTION = "sort_projects_direction"
        const val KEY_MESSAGES = "sort_messages"
        const val KEY_MESSAGES_DIRECTION = "sort_messages_direction"
        const val KEY_COMPUTERS = "sort_computers"
        const val KEY_COMPUTERS_DIRECTION = "sort_computers_direction"
    }
}

var gTableSorting = TableSorting()
