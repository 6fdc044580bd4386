/*
 * Tests of sorting and selection on the tables, against the local client started before each test.
 * clickHeader clicks a header cell. Header texts then carry "^" or "v" before the sorted column's
 * name for ascending or descending order. Selected rows are kept in gResultsSelected and drawn in
 * the selected colour across refreshes, and they drop out when their row disappears.
 */
package com.talnelix.boinctasks

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.results.gResultsSelected
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Sorting by a header click, and selected rows across refreshes. */
class SortSelectTest : AppTest() {
    /**
     * Ids of the first five header cells, indexed by column.
     */
    private val headerIds = listOf(R.id.header_item1, R.id.header_item2, R.id.header_item3, R.id.header_item4, R.id.header_item5)

    @Before
    fun startLocalClient() {
        launchWithLocalClient()
    }

    private fun clickHeader(column: Int) {
        // The header RecyclerView holds a single row, child 0, containing the header cells.
        activity.findViewById<RecyclerView>(R.id.header_all).getChildAt(0).findViewById<View>(headerIds[column]).performClick()
        tick()
    }

    private fun column(index: Int) = rows().map { it[index] }

    @Test
    fun tasksSortByTheClickedColumnAndKeepItAcrossARestart() {
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
        clickHeader(2)
        // The first click sorts ascending and marks "^Name"; the second reverses to "vName".
        waitUntil("sorted by name") { column(2) == listOf("a1_0", "a2_0", "a3_0", "b1_0") }
        assertEquals("^Name", header()[2])
        clickHeader(2)
        waitUntil("reversed") { column(2) == listOf("b1_0", "a3_0", "a2_0", "a1_0") }
        assertEquals("vName", header()[2])

        // The sort column and direction survive a restart.
        restart()
        waitUntil("tasks after the restart") { rows().size == 4 }
        assertEquals(listOf("b1_0", "a3_0", "a2_0", "a1_0"), column(2))
        assertEquals("vName", header()[2])
    }

    @Test
    fun projectsMessagesAndComputersSortByTheClickedColumn() {
        menu(R.id.menu_tab_projects)
        waitUntil("projects") { rows().size == 2 }
        clickHeader(2)
        // Ascending credits put Beta Lab at 98.765K before Alpha & Co at 1.234M.
        waitUntil("sorted by credits") { column(0) == listOf("Beta Lab", "Alpha & Co") }
        clickHeader(2)
        waitUntil("reversed") { column(0) == listOf("Alpha & Co", "Beta Lab") && header()[2] == "vCredits" }
        clickHeader(1) // the team names are text: "Team Two" first, then "Team One" first
        // On this column the first click shows "vTeam", and "Team Two" comes before "Team One".
        waitUntil("by team") { column(0) == listOf("Beta Lab", "Alpha & Co") && header()[1] == "vTeam" }
        clickHeader(1)
        waitUntil("team reversed") { column(0) == listOf("Alpha & Co", "Beta Lab") && header()[1] == "^Team" }

        menu(R.id.menu_tab_messages)
        waitUntil("messages") { rows().size > 2 }
        // Messages start ascending from 1; one click on Nr reverses them, so 1 ends up last.
        assertEquals("1", column(0).first())
        clickHeader(0)
        waitUntil("newest first") { column(0).last() == "1" && header()[0] == "vNr" }

        addComputer("Alpha-pc", 31416, "", "127.0.0.9")
        waitUntil("sorted by name") { column(1) == listOf("Alpha-pc", "Localhost") && header()[1] == "^Computer" }
        clickHeader(1)
        waitUntil("reversed") { column(1) == listOf("Localhost", "Alpha-pc") }
        clickHeader(2) // the addresses are text, and Localhost has none
        waitUntil("by IP") { column(2) == listOf("127.0.0.9", "") && header()[2] == "vIP" }
        clickHeader(2)
        waitUntil("IP reversed") { column(2) == listOf("", "127.0.0.9") && header()[2] == "^IP" }
    }

    @Test
    fun selectedRowFollowsRefreshesAndGoesWithItsRow() {
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
        click("a1_0")
        click("b1_0")
        // Twenty ticks run several refreshes that rebind the rows, and the selection must survive
        // them.
        tick(20) // several refreshes
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        fun background(name: String) = (table.getChildAt(rows().indexOf(row(name))).background as ColorDrawable).color
        assertEquals(gColorAll.allSelected, background("a1_0"))
        assertEquals(gColorAll.allSelected, background("b1_0"))
        // Both clicked tasks are held in the selection store.
        assertEquals(2, gResultsSelected.size())

        menu(R.id.menu_tab_projects) // detaching Beta Lab takes its task b1_0 away
        waitUntil("projects") { row("Beta Lab") != null }
        click("Beta Lab")
        menu(R.id.menu_project_detach)
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        menu(R.id.menu_tab_tasks)
        waitUntil("b1_0 gone") { rows().size == 3 && row("b1_0") == null }
        // Detaching Beta Lab removes b1_0 from the selection, leaving only a1_0, which keeps its
        // colour.
        assertEquals(listOf("a1_0"), gResultsSelected.list().map { it.follow })
        assertEquals(gColorAll.allSelected, background("a1_0"))
    }
}
