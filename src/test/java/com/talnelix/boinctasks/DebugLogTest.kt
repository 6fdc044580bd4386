/*
 * Tests of debug logging. One test follows the log-to-file item through the storage permission
 * request, a denial and then a grant, and checks where the log file lands. The other test checks
 * that the show-log item fills and reveals the text view under the table.
 */
package com.talnelix.boinctasks

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.talnelix.boinctasks.helper.gLoggingFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Logging to a file behind the storage permission, and the log shown under the table. */
class DebugLogTest : AppTest() {
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @Test
    fun logToFileAsksForTheStoragePermission() {
        launch()
        menu(R.id.menu_item_debug_log_file)
        // The shadow records the last permission request the menu item made.
        assertEquals(listOf(storage), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // A denied result answers the request, and after a tick a dialog shows the deny message.
        activity.onRequestPermissionsResult(1, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
        tick()
        assertEquals(activity.getString(R.string.permission_access_memory_deny),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The shadow grants the permission before the granted result arrives, so a check of it at
        // that point succeeds.
        shadowOf(activity.application).grantPermissions(storage)
        activity.onRequestPermissionsResult(1, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // gLoggingFile is set once the grant is handled. It lies in the "logging" external files
        // directory and already holds the start line.
        val file = gLoggingFile!!
        assertEquals(activity.getExternalFilesDir("logging"), file.parentFile)
        assertTrue(file.readText().contains("(setDebug) Start BoincTasks"))
    }

    @Test
    fun showLogPutsTheLastLinesUnderTheTable() {
        launch()
        menu(R.id.menu_item_debug_log_show)
        val log = activity.findViewById<TextView>(R.id.TextViewDebugLog)
        // The log view becomes visible only later, so the test polls instead of checking at once.
        waitUntil("log lines") { log.visibility == View.VISIBLE }
        assertTrue(log.text.contains("Start BoincTasks: V: 1.4 (4)"))
    }
}
