/*
 * Startup checks: the title and default tasks header, and the single Localhost computer at first
 * launch. Also checked are the About dialog and the question before leaving on back.
 */
package com.talnelix.boinctasks

import android.app.AlertDialog
import com.talnelix.boinctasks.boinc.computers.COMPUTER_LOCALHOST
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class StartTest : AppTest() {
    @Test
    fun startShowsTheTasksTab() {
        launch()
        // Two ticks let startup finish before the title is read.
        tick(2)
        assertTrue(activity.supportActionBar!!.title!!.startsWith("(1.4) BoincTasks"))
        // At first start the tasks tab is sorted on Project ascending, hence the "^".
        assertEquals(listOf("^Project", "App", "Name", "Elapsed", "Progress", "Left", "Status", "Deadline", "Computer"), header())
        assertEquals(listOf(COMPUTER_LOCALHOST), activity.mComputers.mComputerArray.map { it.computer })
    }

    @Test
    fun aboutOpensItsDialog() {
        launch()
        menu(R.id.menu_item_about)
        // The About dialog is a framework AlertDialog taken from ShadowAlertDialog, unlike the
        // appcompat dialog the back question uses.
        val about = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(about.isShowing)
        assertEquals("About", org.robolectric.Shadows.shadowOf(about).title)
    }

    @Test
    fun backAsksBeforeLeaving() {
        launch()
        activity.onBackPressed()
        val question = latestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(question.isShowing)
        // Back only asks; the activity finishes only after the positive button.
        assertTrue(!activity.isFinishing)
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        tick()
        assertTrue(activity.isFinishing)
    }
}
