/*
 * Holds one working list of column items for whichever tab was last passed to makeList, taken from
 * one of five per-tab order stores. processOrder turns that list into name and size text rows.
 * reorder and editChanged change the list in place and set mbChanged. save hands the list back to
 * the store of the same tab. makeList must run first; until then the list is empty and save writes
 * nothing.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.TAB_STATE_COMPUTERS
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_NONE
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.TAB_STATE_TRANSFERS
import com.talnelix.boinctasks.helper.xLog

/**
 * Count of entries the default builders create; only the first few, one per table column, are used
 * to build header lists.
 */
const val ORDER_MAX_ITEMS = 20

class Order {
    /**
     * One store per tab; each store caches the list it builds, so calling makeList again for a tab
     * returns that same cached list.
     */
    var mOrderResults: OrderResults = OrderResults()
    var mOrderMessages: OrderMessages = OrderMessages()
    var mOrderProjects: OrderProjects = OrderProjects()
    var mOrderTransfers: OrderTransfers = OrderTransfers()
    var mOrderComputers: OrderComputers = OrderComputers()

    /**
     * This is the store's own cached list object, so reorder and editChanged also change that
     * store's cache directly.
     */
    private var mOrderArray:ArrayList<OrderItem> = ArrayList()
    /**
     * Only reorder and editChanged set this, so a list that was only loaded is never written back.
     */
    private var mbChanged = false
    /**
     * Stays TAB_STATE_NONE until makeList is called, so save() matches no table and writes nothing.
     */
    private var mState = TAB_STATE_NONE
    fun save(){
        if(!mbChanged)
            return
        try {
            // Dispatches on the tab chosen by the last makeList; an exception from a store is
            // logged, not thrown.
            when(mState){
                TAB_STATE_PROJECTS -> {
                    mOrderProjects.save(mOrderArray)

                }
                TAB_STATE_TRANSFERS -> {
                    mOrderTransfers.save(mOrderArray)

                }
                TAB_STATE_TASKS -> {
                    mOrderResults.save(mOrderArray)
                }
                TAB_STATE_COMPUTERS -> {
                    mOrderComputers.save(mOrderArray)
                }
                TAB_STATE_MESSAGES -> {
                    mOrderMessages.save(mOrderArray)
                }
            }

        } catch (e:java.lang.Exception) {
            xLog.e("Order:save:" + e)
        }
    }
    /**
     * A store returns its cached list once it holds a full set of columns, so repeated calls for a
     * tab do not reread preferences.
     */
    fun makeList(state:Int){
        try {
            // Any other value leaves mOrderArray as it was.
            mState = state
            when(mState){
                TAB_STATE_PROJECTS -> {
                    mOrderArray = mOrderProjects.makeList()
                }
                TAB_STATE_TRANSFERS -> {
                    mOrderArray = mOrderTransfers.makeList()
                }
                TAB_STATE_TASKS -> {
                    mOrderArray = mOrderResults.makeList()
                }
                TAB_STATE_COMPUTERS -> {
                    mOrderArray = mOrderComputers.makeList()
                }
                TAB_STATE_MESSAGES -> {
                    mOrderArray = mOrderMessages.makeList()
                }
            }
        } catch (e:java.lang.Exception) {
            xLog.e("Order:makeList:" + e)
        }
    }

    /**
     * Each row gets the item name and its size as decimal text, so size 14 becomes "14"; an empty
     * list gives an empty result.
     */
    fun processOrder(): OrderTableItems {
        val orderTableItems = OrderTableItems()
        try {
            for (item in mOrderArray){
                    var orderTableItem = OrderTableItem(item.name, item.size.toString())
                    orderTableItems.add(orderTableItem)
                }
        } catch (e:java.lang.Exception) {
            xLog.e("Order:processOrder:" + e)
        }
        return orderTableItems
    }
    /**
     * Moves the item up one row by swapping it with the one above, so position 2 swaps indexes 1
     * and 2; position 0 would index -1, and that exception is caught and logged.
     */
    fun reorder(position:Int) {
        try {
            val item = mOrderArray[position-1]
            mOrderArray[position-1] = mOrderArray[position]
            mOrderArray[position] = item
            mbChanged = true
        } catch (e:java.lang.Exception) {
            xLog.e("Order:reorder:" + e)
        }
    }
    /**
     * Non-numeric or empty text throws in parseInt, is logged, and leaves the size unchanged; an
     * equal value does not mark the list changed.
     */
    fun editChanged(position:Int, strVal:String) {
        try {
            val intVal = Integer.parseInt(strVal)
            if (mOrderArray[position].size != intVal) {
                mOrderArray[position].size = intVal
                mbChanged = true
            }
        } catch (e:java.lang.Exception) {
            xLog.e("Order:editChanged:" + e)
        }
    }

}
