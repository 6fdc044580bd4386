/*
 * Owns the transfer RecyclerView and the list its adapter reads. first must run once to create the
 * list and adapter; addAll then replaces the list contents in place, drops selections whose rows
 * are gone and refreshes the view.
 */
package com.talnelix.boinctasks.boinc.transfers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

class TransferTable {
    private lateinit var mRvTransfers: RecyclerView
    private lateinit var mTransferItems: TransfersTableItems
    private lateinit var mTransferItemsAdapter: TransferItemsAdapter

    fun first(theApp: MainActivity, rvTransfers: RecyclerView){
        mRvTransfers = rvTransfers
        try {
            mRvTransfers.alpha = 1f
            mTransferItems = TransfersTableItems()
            // The adapter keeps this same list, so addAll must clear and refill it rather than
            // assign a new one.
            mTransferItemsAdapter = TransferItemsAdapter(mTransferItems.mItemList)
            mRvTransfers.adapter = mTransferItemsAdapter
            mRvTransfers.layoutManager = LinearLayoutManager(theApp)
        } catch (e: Exception) {
            xLog.e("TransfersTable:first:$e")
        }
    }


    fun addAll(items: TransfersTableItems) {
        try {
            val order = gOrder!!.mOrderTransfers.order
            val mOrderProject = order[0]
            val mOrderComputer = order[7]
            // Flags are cleared before the loop, each incoming row is marked by its project and
            // computer columns, and unmarked entries are removed afterwards.
            gTransferSelected.removeFoundFlag()
            mTransferItems.mItemList.clear()
            for (item in items.mItemList) {
                mTransferItems.mItemList.add(item)
                gTransferSelected.isFound("",item[mOrderProject], item[mOrderComputer])
            }
            gTransferSelected.removeNotFound()
            mTransferItemsAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            xLog.e("TransfersTable:addAll:$e")
        }
    }

}
