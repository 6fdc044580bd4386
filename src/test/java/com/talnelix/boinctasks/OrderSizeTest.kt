/*
 * Tests of the column order and width screen. openOrder starts SetupOrderSizeActivity from the
 * intent the main activity fired, with the main activity paused. closeOrder tears that screen down
 * and resumes the main activity so it applies the change. Rows of the order screen read as name,
 * width and unit. Moving a row up and resetting each tab are checked, and then the main tasks
 * table is checked for the new order.
 */
package com.talnelix.boinctasks

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.orderAndSize.SetupOrderSizeActivity
import com.talnelix.boinctasks.stubs.tableRows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The column order and width screen, and the main tables following it. */
class OrderSizeTest : AppTest() {
    /**
     * Built by openOrder and destroyed by closeOrder, so calls must come in that pairing.
     */
    private lateinit var order: ActivityController<SetupOrderSizeActivity>

    /**
     * Each tab's menu id paired with the names of its order rows joined by spaces. Names such as
     * "A. Cred" hold spaces, so whole strings are compared.
     */
    private val tabs = listOf(
        R.id.menu_tab_tasks to "Project App Name Elapsed Progress Left Status Deadline Computer",
        R.id.menu_tab_projects to "Project Team Credits A. Cred Host Cred Host A. Cred Status Computer",
        R.id.menu_tab_transfers to "Project File Progress Size Elapsed Speed Status Computer",
        R.id.menu_tab_messages to "Nr Project Time Message Computer",
        R.id.menu_tab_computers to "✓ Computer IP Port BOINC Status"
    )
    /**
     * The reset items, in the same order as the tabs, so one index serves both lists.
     */
    private val resets = listOf(
        R.id.menu_item_reset_order_tasks, R.id.menu_item_reset_order_projects, R.id.menu_item_reset_order_transfers,
        R.id.menu_item_reset_order_messages, R.id.menu_item_reset_order_computers
    )

    private fun openOrder() {
        menu(R.id.menu_item_setup_order_size)
        controller.pause()
        // Building from nextStartedActivity passes the main activity's intent, with any extras, to
        // the order screen.
        order = Robolectric.buildActivity(SetupOrderSizeActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    private fun closeOrder() {
        order.get().finish()
        order.pause().stop().destroy()
        // Resuming the main activity after the order screen is destroyed lets it take up the
        // changed settings, and tick runs the next refresh.
        controller.resume()
        tick()
    }

    private fun orderRows(): List<List<String>> {
        // Idling the main looper finishes pending layout and binding before the rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return tableRows(order.get().findViewById(R.id.recycleview_order_size))
    }

    private fun names() = orderRows().joinToString(" ") { it[0] }
    private fun orderRow(index: Int): View = order.get().findViewById<RecyclerView>(R.id.recycleview_order_size).getChildAt(index)
    private fun orderMenu(id: Int) = shadowOf(order.get()).clickMenuItem(id)

    @Test
    fun eachTabShowsItsColumnsAndEachResetRestoresThem() {
        launch()
        openOrder()
        // The first tasks row reads Project, width 10, unit %.
        assertEquals(listOf("Project", "10", "%"), orderRows()[0])
        for ((index, tab) in tabs.withIndex()) {
            orderMenu(tab.first)
            assertEquals(tab.second, names())
            // The icon of row 1 moves that column up, so the second name becomes the first.
            orderRow(1).findViewById<View>(R.id.order_icon).performClick()
            // For the tasks tab, split(" ")[1] is "App", which must now lead row 0.
            assertEquals(tab.second.split(" ")[1], orderRows()[0][0].split(" ")[0])
            orderMenu(resets[index])
            assertEquals(tab.second, names())
        }
    }

    @Test
    fun mainTablesFollowTheNewOrderAndWidth() {
        launchWithLocalClient()
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
        openOrder()
        // Copied before the move, to build the expected rows later.
        val rows = orderRows().toMutableList()
        orderRow(1).findViewById<View>(R.id.order_icon).performClick() // App moves up, before Project
        orderRows() // rows are bound again, some to other positions
        // After the move row 0 is App, and its width field is set to 30.
        val width = orderRow(0).findViewById<EditText>(R.id.order_edit_item2)
        width.requestFocus()
        width.setText("30")
        closeOrder()
        waitUntil("new order") { header().take(2) == listOf("^App", "Project") && row("a1_0")?.get(0) == "7.14 Alpha App" }
        assertEquals("Alpha & Co", row("a1_0")!![1])

        openOrder() // the edit went to App alone
        // Expected: App first with width 30, Project second with its old values, and the rest
        // unchanged.
        rows[1] = rows[0]
        rows[0] = listOf("App", "30", "%")
        assertEquals(rows, orderRows())
    }
}
