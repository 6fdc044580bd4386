/*
 * Tests of the device's own client, as returned by launchWithLocalClient before each test. Rows
 * arrive through the app's periodic refreshes, so every check polls with waitUntil before reading
 * cells. On the tasks tab the columns run Project, App, Name, Elapsed, Progress, Left, Status,
 * Deadline, Computer, so index 6 is the status. Menu actions go to the client, and the next
 * refresh shows their effect.
 */
package com.talnelix.boinctasks

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.BatteryManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The device's own BOINC client, reached through the companion-app stand-in. */
class LocalClientTest : AppTest() {
    private lateinit var client: BoincClient

    @Before
    fun startLocalClient() {
        client = launchWithLocalClient()
    }

    @Test
    fun tabsShowTheClientsRows() {
        // Polls until the row's first cell holds the project name.
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
        assertEquals(listOf("Alpha & Co", "7.14 Alpha App", "a1_0"), row("a1_0")!!.take(3))
        // takeLast(3) gives Status, Deadline and Computer, and only the first and third are
        // compared.
        assertEquals(listOf("Ready start", "Localhost"), row("a1_0")!!.takeLast(3).let { listOf(it[0], it[2]) })
        assertEquals("Uploading", row("b1_0")!![6])

        menu(R.id.menu_tab_projects)
        waitUntil("projects") { row("Beta Lab") != null }
        // Credits are shown with K and M suffixes, and the status cell is empty when the project
        // has no restriction.
        assertEquals(listOf("Alpha & Co", "Team One", "1.234M", "2.345K", "34.567K", "456.7", "", "Localhost"), row("Alpha & Co")!!.take(8))
        assertEquals("No new work", row("Beta Lab")!![6])

        menu(R.id.menu_tab_transfers)
        waitUntil("transfers") { row("b1_result_0") != null }
        assertEquals(listOf("Beta Lab", "b1_result_0", "0.000%", "2.048K", "00:02:05"), row("b1_result_0")!!.take(5))
        assertEquals("Upload pending", row("b1_result_0")!![6])

        menu(R.id.menu_tab_messages)
        waitUntil("messages") { rows().any { it[1] == "Alpha & Co" } }
        val message = rows().first { it[1] == "Alpha & Co" }
        // The message body starts with the project URL the client reports.
        assertTrue(message[3].startsWith("URL ${client.alphaUrl};"))
        assertEquals("Localhost", message[4])
    }

    @Test
    fun taskIsSuspendedAndResumed() {
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
        click("a1_0")
        menu(R.id.menu_working_suspend)
        // a1_0's status is compared with a3_0's, which starts suspended in the client's data. The
        // test therefore does not fix the suspended text.
        waitUntil("a1_0 suspended") { row("a1_0")!![6] == row("a3_0")!![6] }
        menu(R.id.menu_working_resume)
        waitUntil("a1_0 resumed") { row("a1_0")!![6] == "Ready start" }

        // The task menu's new-work items act on the selected task's project.
        menu(R.id.menu_working_no_new)
        // The no-new-work state shows on the projects tab, so the test switches there to read it.
        menu(R.id.menu_tab_projects)
        waitUntil("Alpha & Co without new work") { row("Alpha & Co")?.get(6) == "No new work" }
        menu(R.id.menu_tab_tasks)
        menu(R.id.menu_working_allow_new)
        menu(R.id.menu_tab_projects)
        waitUntil("Alpha & Co with new work") { row("Alpha & Co")?.get(6) == "" }
    }

    @Test
    fun deselectedLocalhostLeavesTheTables() {
        menu(R.id.menu_tab_projects)
        waitUntil("projects") { row("Alpha & Co") != null }
        menu(R.id.menu_tab_computers)
        click("Localhost")
        menu(R.id.menu_computer_select)
        menu(R.id.menu_tab_projects)
        // With the only computer deselected, no rows are left in the table.
        waitUntil("no projects") { rows().isEmpty() }
    }

    @Test
    fun projectIsSuspendedResumedAndDetached() {
        menu(R.id.menu_tab_projects)
        waitUntil("projects") { row("Alpha & Co") != null }
        click("Alpha & Co")
        menu(R.id.menu_project_working_suspend)
        waitUntil("Alpha & Co suspended") { row("Alpha & Co")!![6] == "Suspended" }
        menu(R.id.menu_project_working_no_new)
        waitUntil("Alpha & Co without new work") { row("Alpha & Co")!![6] == "Suspended,No new work" }
        menu(R.id.menu_project_working_resume)
        menu(R.id.menu_project_working_allow_new)
        waitUntil("Alpha & Co resumed") { row("Alpha & Co")!![6] == "" }

        menu(R.id.menu_project_detach)
        val question = latestDialog() as AlertDialog
        assertTrue(question.isShowing)
        // Eight ticks give refreshes time to run while the question is still open, and the project
        // stays.
        tick(8)
        assertTrue(row("Alpha & Co") != null) // nothing happens before OK
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Beta Lab still being listed shows that only the one project was detached.
        waitUntil("Alpha & Co detached") { row("Alpha & Co") == null && row("Beta Lab") != null }
    }

    @Test
    fun statusLineShowsTheCompanionsInfo() {
        // A sticky broadcast stays available to later receivers. Temperature 315 in tenths of a
        // degree reads as 31.5 °C, level 80 of scale 100 as 80 %, and plugged 1 as Charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        val status = activity.findViewById<TextView>(R.id.TextViewDebugLog)
        waitUntil("status") { status.text.isNotEmpty() }
        assertEquals("BOINC 7.20.5, run mode: never, Charging, Battery: 80 %, Temperature: 31.5 °C", status.text.toString())

        menu(R.id.menu_item_lock_screen)
        // After the lock item the orientation is left unspecified, and after a restart
        // mbLockScreen reads false.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        restart()
        assertFalse(activity.mbLockScreen)
    }
}
