/*
 * Binds a RecyclerView to an OrderItemsAdapter that shares the list inside OrderTableItems, and
 * refreshes it by refilling that list in place. first must run before addAll, because the lateinit
 * fields are set there; an earlier call fails, and the error is caught and logged.
 */
package com.talnelix.boinctasks.orderAndSize

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.helper.xLog

class OrderTable {
    private lateinit var mOrderItems:OrderTableItems
    private lateinit var mOrderItemsAdapter: OrderItemsAdapter
    private lateinit var mRvOrder: RecyclerView

    fun first(theApp: SetupOrderSizeActivity, rvOrder: RecyclerView) {
        mRvOrder = rvOrder
        try {
            mOrderItems = OrderTableItems()
            mOrderItemsAdapter = OrderItemsAdapter(this, mOrderItems.mItemList)
            mRvOrder.adapter = mOrderItemsAdapter
            mRvOrder.layoutManager = LinearLayoutManager(theApp)
        } catch (e: Exception) {
            xLog.e("ComputerTable:first:"+e)
        }
    }

    fun addAll(items: OrderTableItems) {
        try {
            // The list is cleared and refilled rather than replaced, since the adapter holds this
            // same list object.
            mOrderItems.mItemList.clear()
            for(item in items.mItemList) {
                mOrderItems.add(item)
            }
            mOrderItemsAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            xLog.e("OrderTable:set:"+e)
        }
    }
}
