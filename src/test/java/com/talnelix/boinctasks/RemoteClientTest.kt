/*
 * Tests of remote computers. startClient starts a BOINC client on a local port with a password,
 * and the app reaches it by GUI RPC through its own connection threads. Tests add that client as a
 * computer, often deselecting Localhost so the tables hold only remote rows. Then they poll until
 * refreshes show the client's data, its connection status, or the effect of a menu action sent to
 * it.
 */
package com.talnelix.boinctasks

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket

/** Remote computers, reached over GUI RPC by the app's own connection threads. */
class RemoteClientTest : AppTest() {

    /** Adds the client as the computer "remote" and deselects Localhost. */
    private fun remoteOnly(client: BoincClient, password: String = client.password) {
        // The deselect step clicks Localhost and selects it off, so only "remote" stays checked.
        launch()
        addComputer("remote", client.port, password)
        click("Localhost")
        menu(R.id.menu_computer_select)
    }

    @Test
    fun tabsShowTheRemoteRows() {
        remoteOnly(startClient())
        menu(R.id.menu_tab_tasks)
        // Task rows are looked up by their name cell, which this client reports as "2 [Tasks]".
        waitUntil("tasks") { row("2 [Tasks]")?.get(0) == "Alpha & Co" }
        assertEquals(listOf("Alpha & Co", "7.14 Alpha App", "2 [Tasks]"), row("2 [Tasks]")!!.take(3))
        // Cell 6 is the status and cell 8 the computer.
        assertEquals(listOf("Ready start", "remote"), row("2 [Tasks]")!!.let { listOf(it[6], it[8]) })
        assertEquals("Uploading", row("b1_0")!![6])

        menu(R.id.menu_tab_projects)
        waitUntil("projects") { row("Beta Lab") != null }
        assertEquals(listOf("Beta Lab", "Team Two", "98.765K", "123.4", "4.321K", "12.5", "No new work", "remote"), row("Beta Lab")!!.take(8))

        menu(R.id.menu_tab_transfers)
        waitUntil("transfers") { row("b1_result_0") != null }
        // An alpha of 1 means the table is drawn fully opaque once transfers have arrived.
        assertEquals(1f, activity.findViewById<RecyclerView>(R.id.tab_all).alpha)
        assertEquals(listOf("Beta Lab", "b1_result_0", "0.000%", "2.048K"), row("b1_result_0")!!.take(4))

        menu(R.id.menu_tab_messages)
        // The submenu is built anew each time the menu is, with new ids.
        fun computers() = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }.findItem(R.id.menu_message_action).subMenu!!
        // Item 0 is Localhost, so item 1 is the first remote computer.
        activity.onOptionsItemSelected(computers().getItem(1)) // the first remote computer
        waitUntil("remote messages") { rows().any { it[1] == "Alpha & Co" && it[4] == "remote" } }
        activity.onOptionsItemSelected(computers().getItem(0)) // Localhost, not selected: nothing to show
        waitUntil("Localhost messages") { rows().isEmpty() }
    }

    @Test
    fun computersTabShowsTheConnectionStatus() {
        val client = startClient()
        launch()
        addComputer("remote", client.port, client.password)
        addComputer("wrong", startClient().port, "not the password")
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there.
        addComputer("closed", ServerSocket(0).use { it.localPort }, "")
        // Cell 5 is the connection status; the full row also shows the client's BOINC version.
        waitUntil("status") { row("remote")?.get(5) == "Connected" }
        assertEquals(listOf("✓", "remote", "127.0.0.1", client.port.toString(), "7.20.5", "Connected"), row("remote"))
        waitUntil("wrong password") { row("wrong")?.get(5) == "not authorized" }
        waitUntil("closed port") { row("closed")?.get(5) == "Not connected" }
    }

    @Test
    fun taskAndProjectActionsReachTheClient() {
        remoteOnly(startClient())
        menu(R.id.menu_tab_tasks)
        waitUntil("tasks") { row("a3_0")?.get(0) == "Alpha & Co" }
        click("a3_0")
        menu(R.id.menu_working_resume)
        // After the resume the task is found under the name cell "3 [Tasks]".
        waitUntil("a3_0 resumed") { row("3 [Tasks]") != null }
        click("b1_0")
        menu(R.id.menu_working_suspend)
        // Only a change away from "Uploading" is required, not a particular text.
        waitUntil("b1_0 suspended") { row("b1_0")!![6] != "Uploading" }

        menu(R.id.menu_tab_projects)
        waitUntil("projects") { row("Alpha & Co") != null }
        click("Alpha & Co")
        menu(R.id.menu_project_working_suspend)
        menu(R.id.menu_project_working_no_new)
        waitUntil("Alpha & Co suspended") { row("Alpha & Co")!![6] == "Suspended,No new work" }
    }

    @Test
    fun scanAddsTheClientsHost() {
        val client = startClient()
        launch()
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        menu(R.id.menu_tab_computers)

        menu(R.id.menu_computer_scan)
        // An empty port is refused with the invalid-port message.
        fillDialog(R.id.dialogScanComputerPort to "")
        assertEquals(activity.getString(R.string.dialogScanComputerPortInvalidMsg),
            latestDialog().findViewById<TextView>(android.R.id.message).text)

        menu(R.id.menu_computer_scan)
        fillDialog(R.id.dialogScanComputerPort to client.port.toString())
        waitUntil("scan") { row("127.0.0.1") != null }
        // A host found by the scan gets its IP as its computer name too.
        assertEquals(listOf("127.0.0.1", "127.0.0.1", client.port.toString()), row("127.0.0.1")!!.subList(1, 4))
        assertTrue(activity.mComputers.mComputerArray.any { it.computer == "127.0.0.1" })
    }
}
