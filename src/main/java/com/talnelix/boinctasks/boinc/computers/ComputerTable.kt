/*
 * Owns the computers RecyclerView. first() must run before addAll(), because it creates the item
 * list and the adapter that shares it. addAll() appends rows, updates the selection flags and
 * redraws the list.
 */
package com.talnelix.boinctasks.boinc.computers

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

class ComputerTable {
    private lateinit var mRvComputers: RecyclerView
    private lateinit var mComputerItemsAdapter: ComputerItemsAdapter
    private lateinit var mComputerItems: ComputersTableItems

    fun first(theApp: MainActivity, rvComputers: RecyclerView) {
        this.mRvComputers = rvComputers
        // If this setup fails, the lateinit fields stay unset and addAll later throws, which its
        // own catch logs.
        try {
            mRvComputers.alpha = 1.0f
            mComputerItems = ComputersTableItems()
            mComputerItemsAdapter = ComputerItemsAdapter(mComputerItems.mItemList)
            mRvComputers.adapter = mComputerItemsAdapter
            mRvComputers.layoutManager = LinearLayoutManager(theApp as Context)
        } catch(e:Exception) {
            xLog.e("ComputerTable:first:$e")
        }
    }

    fun addAll(items: ComputersTableItems) {
        try {
            val order = gOrder?.mOrderComputers?.order
            // A null gOrder or null order throws here, so nothing is added.
            val mOrderComputer = order!![1]
            // Found flags are cleared, each incoming computer is passed to isFound, and then
            // removeNotFound runs.
            gComputerSelected.removeFoundFlag()
            items.mItemList.forEach {
                // Rows are appended; nothing here clears rows added earlier.
                mComputerItems.add(it)
                gComputerSelected.isFound("","",it[mOrderComputer])
            }
            gComputerSelected.removeNotFound()
            // The adapter was given mComputerItems.mItemList in first(), so this redraw shows the
            // rows just added.
            mComputerItemsAdapter.notifyDataSetChanged()
        } catch(e:Exception) {
            xLog.e("ComputerTable:addAll:$e")
        }
    }

}
