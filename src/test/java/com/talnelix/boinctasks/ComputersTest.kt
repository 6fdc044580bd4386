/*
 * Tests of the computers tab, driven through the AppTest helpers: each test launches the activity,
 * adds or clicks rows, fires menu items and reads rows back as lists of cell strings. The first
 * cell is the ✓ column, which marks a computer selected for connection. That mark differs from a
 * row merely clicked, and edit, remove and select act on the clicked rows. restart() recreates the
 * activity, so a value that survives it was read back from storage.
 */
package com.talnelix.boinctasks

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.computers.ComputerItem
import com.talnelix.boinctasks.boinc.computers.gComputerSelected
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Adding, editing, removing and selecting computers: the list kept in the preferences. */
class ComputersTest : AppTest() {
    /**
     * Reads the message text of the newest dialog; the !! fails the test when that dialog has no
     * message view.
     */
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun addedComputerIsKeptAcrossARestart() {
        launch()
        addComputer("pc1", 31417, "pw")
        // The cells are ✓, name, IP and port. A new computer comes checked, and take(4) leaves out
        // the BOINC version and status cells.
        assertEquals(listOf("✓", "pc1", "127.0.0.1", "31417"), row("pc1")!!.take(4))
        restart()
        menu(R.id.menu_tab_computers)
        assertEquals(listOf("✓", "pc1", "127.0.0.1", "31417"), row("pc1")!!.take(4))
    }

    @Test
    fun editNeedsExactlyOneSelectedRow() {
        launch()
        addComputer("pc1", 31417, "pw")
        menu(R.id.menu_computer_edit)
        // With no row clicked, the edit item shows a warning instead of the editor. The same
        // happens at the next assert with two rows clicked.
        assertEquals(activity.getString(R.string.dialogAddComputerEdit1), dialogMessage())
        click("pc1")
        click("Localhost")
        menu(R.id.menu_computer_edit)
        assertEquals(activity.getString(R.string.dialogAddComputerEdit1), dialogMessage())

        // A second click on Localhost unclicks it, leaving pc1 as the only clicked row.
        click("Localhost")
        menu(R.id.menu_computer_edit)
        fillDialog(R.id.dialogAddComputerComputer to "pc2", R.id.dialogAddComputerIp to "127.0.0.2")
        menu(R.id.menu_tab_computers)
        // The edit replaces pc1 instead of adding a row, and the port 31417 not touched in the
        // dialog is kept.
        assertEquals(null, row("pc1"))
        assertEquals(listOf("pc2", "127.0.0.2", "31417"), row("pc2")!!.subList(1, 4))
    }

    @Test
    fun selectedComputerOrLocalhostIsNotRemoved() {
        launch()
        addComputer("pc1", 31417, "pw")
        click("Localhost")
        menu(R.id.menu_computer_remove)
        // Localhost clicked on its own is refused with the remove message.
        assertEquals(activity.getString(R.string.dialogRemoveComputerMsg), dialogMessage())
        click("Localhost")
        click("pc1")
        menu(R.id.menu_computer_remove) // pc1 is selected (✓)
        assertEquals(activity.getString(R.string.dialogRemoveComputerMsg), dialogMessage())
        // Select toggles the ✓ of the clicked pc1 off, as the empty first cell shows. Only then
        // does remove delete it.
        menu(R.id.menu_computer_select)
        menu(R.id.menu_tab_computers)
        assertEquals("", row("pc1")!![0])
        menu(R.id.menu_computer_remove)
        menu(R.id.menu_tab_computers)
        // subList(1, 2) keeps just the name cell of each row.
        assertEquals(listOf(listOf("Localhost")), rows().map { it.subList(1, 2) })
        restart()
        // After the restart the computer array holds only Localhost, so the removal was stored.
        assertEquals(listOf("Localhost"), activity.mComputers.mComputerArray.map { it.computer })
    }

    @Test
    @Config(qualifiers = "w1280dp-h400dp") // a screen that shows a few rows at a time
    fun scrolledRowsShowTheirOwnCheckAndColour() {
        launch()
        // Forty computers pc10 to pc49 are added, the first twenty checked. Their names also go
        // into gComputerSelected, so the selection store agrees with the items.
        for (n in 10..49) activity.mComputers.mComputerArray += ComputerItem().apply {
            computer = "pc$n"; ip = "127.0.0.1"; port = "1"; selected = if (n < 30) "true" else ""
            if (n < 30) gComputerSelected.add("", "", computer)
        }
        menu(R.id.menu_tab_computers)
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        // Scrolling far past the end shows the last rows, drawn in views the RecyclerView reuses
        // from checked rows. A ✓ or colour left over from the reused row would show up here.
        table.scrollBy(0, 100000) // rows of pc10 to pc29 are reused for the last ones
        val last = (0 until table.childCount).map { table.getChildAt(it) as ViewGroup }
        assertEquals("pc49", (last.last().getChildAt(1) as TextView).text)
        // Plain string comparison works because every name has two digits, so "pc30" through
        // "pc49" pass and "pc29" does not.
        val unselected = last.filter { (it.getChildAt(1) as TextView).text.toString() >= "pc30" }
        assertEquals(listOf(""), unselected.map { (it.getChildAt(0) as TextView).text.toString() }.distinct())
        assertEquals(listOf(gColorAll.allText), unselected.map { (it.getChildAt(1) as TextView).currentTextColor }.distinct())
    }
}
