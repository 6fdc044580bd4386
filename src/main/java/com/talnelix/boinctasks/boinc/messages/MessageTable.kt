/*
 * Binds the message rows to a RecyclerView and refreshes them when a new set of messages arrives.
 * first() builds an empty MessagesTableItems and hands its list to a MessagesItemsAdapter, so the
 * table and the adapter share one ArrayList. addAll() later refills that shared list and notifies
 * the adapter, which means first() must run before addAll().
 */
package com.talnelix.boinctasks.boinc.messages

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.boinc.header.gMessagesSelected
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

class MessageTable {

    lateinit private var mRvMessages: RecyclerView
    lateinit private var mMessageItems : MessagesTableItems
    lateinit  private var mMessagesItemsAdapter: MessagesItemsAdapter

    fun first(theApp: MainActivity, rvMessages: RecyclerView) {
        mRvMessages = rvMessages
        try {
            rvMessages.alpha = 1f
            // addAll relies on this instance; if first() never ran, the lateinit access there
            // throws and is only logged.
            mMessageItems = MessagesTableItems()
            val messageList = mMessageItems.mItemList
            // The adapter keeps a reference to this same ArrayList, not a copy, so edits made by
            // addAll show up after notifyDataSetChanged.
            mMessagesItemsAdapter = MessagesItemsAdapter(messageList)
            rvMessages.adapter = mMessagesItemsAdapter
            rvMessages.layoutManager = LinearLayoutManager(theApp as Context)
        } catch (e: Exception) {
            xLog.e("MessageTable:first:$e")
        }
    }

    fun addAll(items: MessagesTableItems)  {
        try {
            // A null gOrder throws here and the exception is caught below, leaving the list
            // unchanged.
            val order = gOrder!!.mOrderMessages
            val sort = order.order
            val mOrderNr = sort[0]
            // Entries 0 and 4 of the message order give the column indexes for the number and
            // computer fields of each row.
            val mOrderComputer = sort[4]
            // populate the data model
            gMessagesSelected.removeFoundFlag()
            mMessageItems.mItemList.clear()
            for (message in items.mItemList) {
                mMessageItems.mItemList.add(message)
                gMessagesSelected.isFound(message[mOrderNr],"",message[mOrderComputer])
            }
            gMessagesSelected.removeNotFound()
            mMessagesItemsAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            xLog.e("MessageTable:set:$e")
        }
    }
}
