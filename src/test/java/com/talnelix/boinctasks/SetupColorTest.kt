/*
 * Tests of the setup and colour screens. Before each test the local client is up and its tasks are
 * shown. change opens a preference screen through its menu item and writes ListPreference values
 * into its fragment, then destroys it and resumes the main activity. The tests then read text
 * size, row height, refresh rate and background colours from the main table.
 */
package com.talnelix.boinctasks

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The setup and colour screens, and the tables following them. */
class SetupColorTest : AppTest() {

    @Before
    fun startLocalClient() {
        launchWithLocalClient()
        waitUntil("tasks") { row("a1_0")?.get(0) == "Alpha & Co" }
    }

    /** Opens the screen behind the menu item, picks the values, and comes back. */
    private fun <T : AppCompatActivity> change(menuItem: Int, screen: Class<T>, vararg values: Pair<String, String>) {
        menu(menuItem)
        controller.pause()
        // nextStartedActivity takes the intent the menu item fired, and the assert checks it
        // targets the expected screen.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        val settings = Robolectric.buildActivity(screen, started).setup()
        val fragment = settings.get().supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Setting a ListPreference value stores it in the shared preferences that the main
        // activity reads after resuming.
        for ((key, value) in values) fragment.findPreference<ListPreference>(key)!!.value = value
        settings.pause().stop().destroy()
        // The settings screen is gone before the main activity resumes, mirroring a return from
        // it.
        controller.resume()
        tick()
    }

    private fun cell(name: String): TextView {
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        // The row's index in rows() serves as the child index, which holds while the rows in
        // question are on screen. result_item3 is the third cell.
        return table.getChildAt(rows().indexOf(row(name))).findViewById(R.id.result_item3)
    }

    @Test
    fun tablesFollowTheSetup() {
        val textSize = cell("a1_0").textSize
        change(R.id.menu_item_setup, SetupActivity::class.java,
            "setup_table_text" to "8", "setup_table_height" to "60", "setup_rate" to "10")
        waitUntil("rows") { row("a1_0") != null }
        // The text setting of 8 raises the size by 8 over the size read before the change.
        assertEquals(textSize + 8, cell("a1_0").textSize, 0.01f)
        // A height of 60 dp becomes pixels through the display density, truncated by toInt().
        assertEquals((60 * activity.resources.displayMetrics.density).toInt(), cell("a1_0").layoutParams.height)
        // The new rate of 10 shows in mTimerRate only after a later refresh, so it is polled.
        waitUntil("refresh rate") { mTimerRate == 10 }
    }

    @Test
    fun tablesFollowTheColours() {
        change(R.id.menu_item_color_all, PreferenceColorActivity::class.java,
            "color_default_o" to "#FFF59D", "color_selected" to "#B71C1C")
        waitUntil("rows") { row("a1_0") != null }
        val table = activity.findViewById<RecyclerView>(R.id.tab_all)
        // Child 0 is the first row, drawn in the new default colour.
        assertEquals(Color.parseColor("#FFF59D"), (table.getChildAt(0).background as ColorDrawable).color)
        click("a1_0")
        // The clicked row takes the selected colour.
        assertEquals(Color.parseColor("#B71C1C"), (table.getChildAt(rows().indexOf(row("a1_0"))).background as ColorDrawable).color)
    }
}
