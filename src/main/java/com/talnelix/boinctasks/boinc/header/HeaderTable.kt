/*
 * Sets up the header RecyclerView and keeps its header row current. first must run before
 * setHeader, since it creates the item list and adapter that setHeader reads. Otherwise the
 * lateinit access throws and is only logged.
 */
package com.talnelix.boinctasks.boinc.header

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.helper.xLog

class HeaderTable {
    private lateinit var mHeaderItems:HeaderTableItems
    private lateinit var mHeaderItemsAdapter:HeaderItemsAdapter
    private lateinit var mRvHeader: RecyclerView
    private var mHeaderState = 0

    fun first(theApp: MainActivity, rvHeader: RecyclerView, state: Int) {
        mHeaderState = state
        mRvHeader = rvHeader
        try {
            mRvHeader.alpha = 1.0f
            mHeaderItems = HeaderTableItems()
            val items = mHeaderItems.mItemList
            mHeaderItemsAdapter = HeaderItemsAdapter(state, items)
            mRvHeader.adapter = mHeaderItemsAdapter
            mRvHeader.layoutManager = LinearLayoutManager(theApp)
        } catch (ex: Exception) {
            xLog.e("HeaderTable:first:${ex}")
        }
    }

    /**
     * The adapter keeps the state given to first, so a new state here changes the labels but not
     * which sort fields a click changes.
     */
    fun setHeader(state: Int) {
        mHeaderState = state
        try {
            val size = mHeaderItems.mItemList.size
            // The header is built on each call, even when the empty-list branch does not use it.
            val header = mHeaderItems.header(state)
            if (size == 0) {
                addHeader(state)
            }
            else {
                mHeaderItems.mItemList[0] = header   // Its allway the first one, replace.
            }
            mHeaderItemsAdapter.notifyDataSetChanged()
        } catch (ex: Exception) {
            xLog.e("HeaderTable:set:${ex}")
        }
    }

    private fun addHeader(state: Int) {
        mHeaderItems.addHeader(state)
    }
}
