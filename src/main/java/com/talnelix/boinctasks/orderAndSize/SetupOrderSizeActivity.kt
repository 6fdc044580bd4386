/*
 * Lets the user edit column order and widths for each tab, backed by the shared gOrder object and
 * shown in a RecyclerView through OrderTable. The options menu switches which tab's columns are
 * shown and resets a tab's columns to default. Each switch or reset rebuilds the table through
 * fillOrder, which asks gOrder to build and process the list for the current tab. Row actions come
 * back through reorder and editChanged, reachable through the theAppOrderSize reference set in
 * onCreate. Leaving the screen saves gOrder and raises theApp.mbOrderAndSizeChanged.
 */
package com.talnelix.boinctasks.orderAndSize

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.TAB_STATE_COMPUTERS
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.TAB_STATE_TRANSFERS
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp

/**
 * Holds the running instance, assigned at the start of onCreate.
 */
lateinit var theAppOrderSize: SetupOrderSizeActivity

class SetupOrderSizeActivity: AppCompatActivity() {
    private lateinit var mRvOrder: RecyclerView
    private lateinit var mOrderTable: OrderTable
    // Selected tab
    private var mState = TAB_STATE_TASKS

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            theAppOrderSize = this
            // Theme and orientation are set before super.onCreate so they apply when the window is
            // created.
            setTheme(R.style.Theme_BoincTasks)
            if (theApp.mbLockScreen)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            super.onCreate(savedInstanceState)
            invalidateOptionsMenu()
            setContentView(R.layout.activity_order_size)
            mRvOrder = findViewById(R.id.recycleview_order_size)
            mOrderTable = OrderTable()
            // Shows the tasks tab first, because mState starts at TAB_STATE_TASKS.
            fillOrder(mState)
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:onCreate:$ex")
        }
    }

    override fun finish() {
        try {
            // Edits are saved before the flag is raised and the activity closes; a failed save is
            // only logged, and the flag is still set.
            gOrder!!.save()
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:finish:$ex")
        }
        theApp.mbOrderAndSizeChanged = true
        super.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            val menuInflater = menuInflater
            menuInflater.inflate(R.menu.order, menu)
            var i = 0
            var item: MenuItem
            val size = menu!!.size()
            // Only the menu entry for the selected tab gets its highlighted icon; the others keep
            // the icon from the menu resource.
            while (i < size) {
                item = menu.getItem(i)
                when (item.itemId) {
                    R.id.menu_tab_projects -> {
                        if (mState == TAB_STATE_PROJECTS)
                            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_projects)
                    }
                    R.id.menu_tab_transfers -> {
                        if (mState == TAB_STATE_TRANSFERS)
                            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_transfer)
                    }
                    R.id.menu_tab_messages -> {
                        if (mState == TAB_STATE_MESSAGES)
                            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_messages)
                    }
                    R.id.menu_tab_tasks -> {
                        if (mState == TAB_STATE_TASKS)
                            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_tasks)
                    }
                    R.id.menu_tab_computers -> {
                        if (mState == TAB_STATE_COMPUTERS)
                            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sel_computer)
                    }
                }
                i++
            }
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:onCreateOptionsMenu:$ex")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                R.id.menu_tab_tasks -> {
                    switchState(TAB_STATE_TASKS)
                    // Rebuilding the menu moves the highlighted icon to the newly selected tab.
                    invalidateOptionsMenu()
                }

                R.id.menu_tab_projects -> {
                    switchState(TAB_STATE_PROJECTS)
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_messages -> {
                    switchState(TAB_STATE_MESSAGES)
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_computers -> {
                    switchState(TAB_STATE_COMPUTERS)
                    invalidateOptionsMenu()
                }
                R.id.menu_tab_transfers -> {
                    switchState(TAB_STATE_TRANSFERS)
                    invalidateOptionsMenu()
                }
                // Each reset entry resets its own tab's store whichever tab is shown, then refills
                // the table for the current tab.
                R.id.menu_item_reset_order_tasks -> {
                    gOrder!!.mOrderResults.resetToDefault()
                    fillOrder(mState)
                }
                R.id.menu_item_reset_order_projects -> {
                    gOrder!!.mOrderProjects.resetToDefault()
                    fillOrder(mState)
                }
                R.id.menu_item_reset_order_messages -> {
                    gOrder!!.mOrderMessages.resetToDefault()
                    fillOrder(mState)
                }
                R.id.menu_item_reset_order_transfers -> {
                    gOrder!!.mOrderTransfers.resetToDefault()
                    fillOrder(mState)
                }
                R.id.menu_item_reset_order_computers -> {
                    gOrder!!.mOrderComputers.resetToDefault()
                    fillOrder(mState)
                }
            }
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:onOptionsItemSelected:$ex")
        }
        return true
    }

    private fun switchState(state: Int) {
        try {
            if (mState == state)
                // Choosing the tab already shown does nothing, so no save or reload happens.
                return
            mState = state
            // Saves edits made on the old tab before its list is replaced by the new tab's list.
            gOrder!!.save()
            fillOrder(mState)
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:switchState:$ex")
        }
    }

    private fun fillOrder(state: Int) {
        try {
            // first prepares the table with this activity and the RecyclerView before any rows are
            // added.
            mOrderTable.first(this,mRvOrder)
            gOrder!!.makeList(state)
            val orderItems = gOrder!!.processOrder()
            mOrderTable.addAll(orderItems)
        } catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:fillOrder:$ex")
        }
    }

    fun reorder(position: Int) {
        try {
            // gOrder applies the move first, then the whole processed list is handed to the table
            // again.
            gOrder!!.reorder(position)
            val orderItems = gOrder!!.processOrder()
            mOrderTable.addAll(orderItems)
        }catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:reorder:$ex")
        }
    }

    fun editChanged(position: Int, strVal: String){
        try {
            // Only gOrder is updated here; the table is not refilled, unlike in reorder.
            gOrder!!.editChanged(position, strVal)
        }catch (ex: Exception) {
            xLog.e("SetupOrderSizeActivity:editChanged:$ex")
        }
    }
}
