/*
 * Keeps the results table's column order and widths, stored through Gson as a JSON array of
 * OrderItem under its own shared preferences key. The list is read lazily, and a stored array with
 * fewer than RESULT_COLUMN_SIZE entries falls back to an identity order. Two caches derive from
 * it: the labelled header list returned by makeList and the column-to-place array returned by
 * order. reset() empties both caches so the next call rebuilds them.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

const val RESULT_COLUMN_PROJECT = 0
const val RESULT_COLUMN_APP = 1
const val RESULT_COLUMN_NAME = 2
const val RESULT_COLUMN_ELAPSED = 3
const val RESULT_COLUMN_PROGRESS = 4
const val RESULT_COLUMN_LEFT = 5
const val RESULT_COLUMN_STATUS = 6
const val RESULT_COLUMN_DEADLINE = 7
const val RESULT_COLUMN_COMPUTER = 8
const val RESULT_COLUMN_SIZE = 9

class OrderResults {

    /**
     * Each entry's index is its display place, order is the column id and size is the column
     * width.
     */
    var mOrderArrayResults: ArrayList<OrderItem> = ArrayList()
    private val mResultsWidth = arrayOf(10,26,14,10,12,10,18,14,20)
    private var mOrderArray = ArrayList<OrderItem>()
    /**
     * Maps column id to display place; an empty array marks the cache as stale.
     */
    private var mOrderResultSize = arrayOf<Int>()

    /**
     * The list is cleared before parsing, so malformed JSON is logged and leaves it empty. No
     * stored value, or too few entries, brings in the defaults; extra entries are kept.
     */
    private fun getOrderListFromShared() {
        try {
            mOrderArrayResults.clear()
            val answer = gSharedPreferences!!.getString(theApp.getString(R.string.shared_preferences_order_results),"")
            if(!answer.isNullOrEmpty()) {
                val gson = GsonBuilder().create()
                val itemArray = gson.fromJson(answer, Array<OrderItem>::class.java)
                for (item in itemArray) {
                    mOrderArrayResults.add(item)
                }
            }
            if(mOrderArrayResults.size<RESULT_COLUMN_SIZE)
                defaultResultsOrder()
        } catch (e: Exception) {
            xLog.e("OrderResults:getListFromShared"+e)
        }
    }

    private fun putOrderListToShared() {
        try {
            val gson = GsonBuilder().create()
            val answer = gson.toJson(mOrderArrayResults)
            gSharedPreferences!!.edit().putString(theApp.getString(R.string.shared_preferences_order_results), answer).apply()
        } catch (e: Exception) {
            xLog.e("OrderResults:putListToShared:" + e)
        }
    }

    /**
     * Stores the given list by reference; the header and order caches keep their old contents
     * until reset() is called.
     */
    fun save(items: ArrayList<OrderItem>) {
        mOrderArrayResults = items
        putOrderListToShared()
    }

    fun resetToDefault() {
        defaultResultsOrder()
        putOrderListToShared()
        // Emptying the list forces makeListAlways to read back the defaults just written, which
        // apply() has already placed in memory.
        mOrderArrayResults.clear()
        makeListAlways()
    }

    /**
     * Builds one identity item per id below ORDER_MAX_ITEMS; item n takes width mResultsWidth[n],
     * or 10 beyond that table.
     */
    private fun defaultResultsOrder() {
        val widthLen = mResultsWidth.size
        mOrderArrayResults.clear()
        for(order in 0 until ORDER_MAX_ITEMS) {
            val item = OrderItem()
            item.order = order
            if(order<widthLen)
                item.size = mResultsWidth[order]
            else
                item.size = 10
            mOrderArrayResults.add(item)
        }
    }

    fun reset() {
        mOrderResultSize = arrayOf()
        mOrderArray.clear()
    }

    val order: Array<Int> get() {
        if(mOrderResultSize.isNotEmpty())
            return mOrderResultSize
        if(mOrderResultSize.size<RESULT_COLUMN_SIZE)
            return getOrderAlways()
        return mOrderResultSize
    }

    /**
     * For stored column ids [1, 0, 2, ...], entry 1 becomes 0, entry 0 becomes 1 and entry 2
     * becomes 2. It uses mOrderArrayResults as it stands, so that list needs loading first, as
     * makeList does. An out-of-range id throws, is logged, and leaves the array partly set.
     */
    private fun getOrderAlways(): Array<Int> {
        try {
            mOrderResultSize = Array(RESULT_COLUMN_SIZE) { 0 }
            for (order in 0 until RESULT_COLUMN_SIZE) {
                mOrderResultSize[order] = 0
            }

            var place = 0
            for (orderItem in mOrderArrayResults) {
                if (place < RESULT_COLUMN_SIZE) {
                    mOrderResultSize[orderItem.order] = place
                }
                place++
            }
        } catch (e: Exception) {
            xLog.e("OrderResults:getOrder:" + e)
        }
        return mOrderResultSize
    }

    /**
     * A complete cache is returned as is, and it is the same list object on each call; otherwise
     * the stored order is loaded if short and the list is rebuilt.
     */
    fun makeList(): ArrayList<OrderItem> {
        if(mOrderArray.size>=RESULT_COLUMN_SIZE)
            return mOrderArray
        if(mOrderArrayResults.size<RESULT_COLUMN_SIZE)
            getOrderListFromShared()
        if(mOrderArray.size<RESULT_COLUMN_SIZE)
            makeListAlways()
        return mOrderArray
    }

    private fun makeListAlways() {
        try {
            if(mOrderArrayResults.size<RESULT_COLUMN_SIZE)
                getOrderListFromShared()
            mOrderArray = ArrayList<OrderItem>()
            // Only the first RESULT_COLUMN_SIZE stored items are read; a shorter list throws here,
            // which is logged with mOrderArray left partial.
            for(i in 0 until RESULT_COLUMN_SIZE) {
                val orderItem = mOrderArrayResults[i]
                val newItem = OrderItem()
                newItem.size = orderItem.size
                newItem.order = orderItem.order
                // The label is chosen by column id, so a moved column keeps its own header text.
                when(orderItem.order) {
                    RESULT_COLUMN_PROJECT -> newItem.name = "Project\n "
                    RESULT_COLUMN_APP -> newItem.name = "App\n "
                    RESULT_COLUMN_NAME -> newItem.name = "Name\n "
                    RESULT_COLUMN_ELAPSED -> newItem.name = "Elapsed\n "
                    RESULT_COLUMN_PROGRESS -> newItem.name = "Progress\n "
                    RESULT_COLUMN_LEFT -> newItem.name = "Left\n "
                    RESULT_COLUMN_STATUS -> newItem.name = "Status\n "
                    RESULT_COLUMN_DEADLINE -> newItem.name = "Deadline\n "
                    RESULT_COLUMN_COMPUTER -> newItem.name = "Computer\n "
                }
                mOrderArray.add(newItem)
            }
        } catch (e: Exception) {
            xLog.e("OrderResults:makeListAlways:" + e)
        }
    }
}
