/*
 * Drives the attach flow end to end against a real client. startAttach opens the computers tab,
 * selects the computer and asks for the project list; logIn then clicks a project's attach icon
 * and submits an email and password. logInFails returns the text of the error dialog that follows.
 * The tests cover failed logins, the project page that opens to create an account, and attaching
 * on both the local client and a remote computer added through the dialog.
 */
package com.talnelix.boinctasks

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.boinc.computers.gComputerSelected
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Attaching a project: project list, account lookup at the project, attach. */
class AttachTest : AppTest() {

    private fun startAttach(computer: String) {
        menu(R.id.menu_tab_computers)
        waitUntil("computer $computer") { row(computer) != null }
        // Clicks only when the computer is not selected yet, so a computer already selected by an
        // earlier call is not clicked again.
        if (!gComputerSelected.isSelected("", "", computer)) click(computer)
        menu(R.id.menu_project_attach)
        waitUntil("project list") { row("gamma Research") != null }
    }

    private fun attachRow(name: String): View {
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        // Matches by the first cell only, unlike row(), which matches any cell.
        return table.getChildAt(rows().indexOfFirst { it.first() == name })
    }

    /** Clicks the project's attach icon and logs in with the dialog. */
    private fun logIn(email: String, password: String) {
        attachRow("gamma Research").findViewById<View>(R.id.attach_icon).performClick()
        fillDialog(R.id.dialogAttachProjectEmail to email, R.id.dialogAttachProjectPassword to password)
    }

    /** Logs in and returns the text of the error dialog that follows. */
    private fun logInFails(email: String, password: String): String {
        // This is the latest dialog before logging in, compared by identity, so only a new dialog
        // ends the wait. It is null when no dialog has been shown yet.
        val before: Dialog? = ShadowDialog.getLatestDialog()
        logIn(email, password)
        waitUntil("error dialog") { ShadowDialog.getLatestDialog() !== before }
        return latestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun attachOnLocalhost() {
        val client = launchWithLocalClient()
        startAttach("Localhost")
        fun visible(project: String, icon: Int) = attachRow(project).findViewById<View>(icon).visibility == View.VISIBLE
        val icons = listOf(R.id.icon_os_windows, R.id.icon_os_linux, R.id.icon_os_apple, R.id.icon_os_android)
        // The expected values follow the order of the icons list, for the projects in the client's
        // test data.
        assertEquals(listOf(true, true, false, true), icons.map { visible("gamma Research", it) })
        assertEquals(listOf(false, false, true, false), icons.map { visible("beta Lab", it) })

        assertEquals(activity.getString(R.string.attachProjectAccountLookupError) + " invalid password (-206)",
            logInFails("tester@example.com", "wrong"))

        // The project list is opened again before each login attempt.
        startAttach("Localhost")
        // No such account: the error shows, and the project's page opens to create one.
        assertEquals(activity.getString(R.string.attachProjectAccountLookupError) + " no account found (-136)",
            logInFails("nobody@example.com", "secret"))
        // nextStartedActivity returns the activity that the failed lookup started.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:${client.projectPort}/gamma/", page.action to page.dataString)

        startAttach("Localhost")
        logIn("tester@example.com", "secret")
        // A successful attach switches the app to the projects tab, where the new project appears.
        waitUntil("attached project") { mState == TAB_STATE_PROJECTS && row("gamma Research") != null }
        // Cell 7 of a project row holds the computer name.
        assertEquals("Localhost", row("gamma Research")!![7])
    }

    @Test
    fun createAccountOpensTheProjectsPage() {
        val client = launchWithLocalClient()
        startAttach("Localhost")
        attachRow("gamma Research").findViewById<View>(R.id.attach_icon).performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        tick()
        assertEquals("http://127.0.0.1:${client.projectPort}/gamma/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun attachOnARemoteComputer() {
        val client = startClient()
        launch()
        addComputer("remote", client.port, client.password)
        // Cell 5 of a computer row shows the connection status.
        waitUntil("connected") { row("remote")?.get(5) == "Connected" }
        startAttach("remote")
        logIn("tester@example.com", "secret")
        waitUntil("attached project") { mState == TAB_STATE_PROJECTS && rows().any { it[0] == "gamma Research" && it[7] == "remote" } }
    }
}
