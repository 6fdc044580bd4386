/*
 * Keeps the column order and widths for the transfers table, stored as a JSON array of OrderItem
 * in shared preferences. Loading parses that array and uses a built-in default of eight columns
 * when fewer than eight entries come back. makeList copies the stored entries into a cached list
 * with header names, and order turns the stored sequence into a column-to-position array. save and
 * resetToDefault write back to preferences, while reset only empties the two caches so the next
 * makeList or order call rebuilds them.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

const val TRANSFER_COLUMN_PROJECT = 0
const val TRANSFER_COLUMN_FILE = 1
const val TRANSFER_COLUMN_PROGRESS = 2
const val TRANSFER_COLUMN_FILE_SIZE = 3
const val TRANSFER_COLUMN_ELAPSED = 4
const val TRANSFER_COLUMN_SPEED = 5
const val TRANSFER_COLUMN_STATUS = 6
const val TRANSFER_COLUMN_COMPUTER = 7
/**
 * Column count.
 */
const val TRANSFER_COLUMN_SIZE = 8

class OrderTransfers {

    // Default column widths, indexed by column order
    private var mTransferWidth = arrayOf(
        10, 14, 10,
        10, 10, 10,
        26, 20)

    /**
     * Cached display list built by makeListAlways; once it holds eight entries, makeList returns
     * it without rebuilding.
     */
    private var mOrderArray = ArrayList<OrderItem>()
    /**
     * Cached column-to-position map from getOrderAlways; empty means it has not been computed
     * since the last reset.
     */
    private var mOrderTransferSize = arrayOf<Int>()

    /**
     * Stored entries in display sequence, as loaded from or written to preferences.
     */
    var mOrderArrayTransfers = ArrayList<OrderItem>()

    private fun getOrderListFromShared() {
        try {
            mOrderArrayTransfers.clear()
            val sharedPreferences = gSharedPreferences
            val results = sharedPreferences!!.getString(
                theApp.getString(R.string.shared_preferences_order_transfers),
                ""
            )
            // An absent or empty preference skips parsing and leaves the list empty, so the
            // default below fills it.
            if ((results != null) && (results.isNotEmpty())) {
                val gson = GsonBuilder().create()
                val items = gson.fromJson(results, Array<OrderItem>::class.java)
                for (item in items) {
                    mOrderArrayTransfers.add(item)
                }
            }
            // Fewer than eight stored entries, from a missing or short preference, replace the
            // whole list with the default order.
            if (mOrderArrayTransfers.size < 8){
                defaultTransferOrder()
            }
        } catch (ex: Exception){
            xLog.e("OrderTransfers:getListFromShared" + ex)
        }
    }

    private fun putOrderListToShared() {
        try {
            val sharedPreferences = gSharedPreferences
            val gson = GsonBuilder().create()
            val results = gson.toJson(mOrderArrayTransfers)
            val editor = sharedPreferences!!.edit()
            editor.putString(theApp.getString(R.string.shared_preferences_order_transfers), results).apply()
        } catch (ex: Exception){
            xLog.e("OrderTransfers:putListToShared:" + ex)
        }
    }

    fun save(items: ArrayList<OrderItem>) {
        // The caller's list is kept by reference before being written out.
        mOrderArrayTransfers = items
        putOrderListToShared()
    }

    fun resetToDefault() {
        defaultTransferOrder()
        putOrderListToShared()
        // Clearing makes makeListAlways reload from the preferences just written, so the cached
        // display list shows the defaults.
        mOrderArrayTransfers.clear()
        makeListAlways()
    }

    private fun defaultTransferOrder() {
        val maxDefaultOrder = mTransferWidth.size
        mOrderArrayTransfers.clear()
        for (i in 0 until TRANSFER_COLUMN_SIZE) {
            val orderItemObj = OrderItem()
            orderItemObj.order = i
            if (i < maxDefaultOrder)
                orderItemObj.size = mTransferWidth[i]
            else
                orderItemObj.size = 10
            mOrderArrayTransfers.add(orderItemObj)
        }
    }

    fun reset() {
        mOrderTransferSize = arrayOf()
        mOrderArray.clear()
    }

    val order: Array<Int> get() {
        if (mOrderTransferSize.isNotEmpty()) {
            return mOrderTransferSize
        }
        if (mOrderTransferSize.size < 8) {
            return getOrderAlways()
        }
        return mOrderTransferSize
    }

    private fun getOrderAlways() : Array<Int> {
        try {
            mOrderTransferSize = Array(TRANSFER_COLUMN_SIZE) { 0 }
            for (i in 0 until TRANSFER_COLUMN_SIZE) {
                mOrderTransferSize[i] = 0
            }
            var i = 0
            // List position becomes the value at the column's index. Stored orders [2,0,1,...]
            // give column 2 position 0, column 0 position 1 and column 1 position 2. Entries after
            // the eighth are ignored.
            for (item in mOrderArrayTransfers) {
                if (i < 8) {
                    mOrderTransferSize[item.order] = i
                }
                i++
            }
        }catch (ex: Exception) {
            xLog.e("OrderTransfers:getOrderAlways:" + ex)
        }
        return mOrderTransferSize
    }

    fun makeList() : ArrayList<OrderItem> {
        // Eight or more cached entries are returned as they are; only reset empties this cache.
        if (mOrderArray.size >= 8) {
            return mOrderArray
        }
        if (mOrderArrayTransfers.size < 8) {
            getOrderListFromShared()
        }
        if (mOrderArray.size < 8) {
            makeListAlways()
        }
        return mOrderArray
    }

    private fun makeListAlways() {
        try {
            if (mOrderArrayTransfers.size == 0) {
                getOrderListFromShared()
            }
            mOrderArray = ArrayList<OrderItem>()
            for (i in 0 until TRANSFER_COLUMN_SIZE) {
                // Copies the first eight stored entries in their saved sequence; the header name
                // is chosen by column id, not by list position.
                val item = mOrderArrayTransfers[i]
                val element = OrderItem()
                element.size = item.size
                element.order = item.order
                when (item.order) {
                    0 -> element.name = "Project\n "
                    1 -> element.name = "File\n "
                    2 -> element.name = "Progress\n "
                    3 -> element.name = "Size\n "
                    4 -> element.name = "Elapsed\n "
                    5 -> element.name = "Speed\n "
                    6 -> element.name = "Status\n "
                    7 -> element.name = "Computer\n "
                }
                mOrderArray.add(element)
            }
        }catch (ex: Exception) {
            xLog.e("OrderTransfers:makeListAlways:" + ex)
        }
    }
}
