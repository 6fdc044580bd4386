/*
 * Keeps the column order and widths of the computers table, stored in shared preferences as a Gson
 * JSON array of OrderItem. getOrderListFromShared loads the stored entries or falls back to
 * defaults. makeList builds six named header items from the first six stored entries and caches
 * them. save and resetToDefault write the order back. The order getter derives an array giving
 * each column id its display position, and reset drops this array and the header list so both are
 * rebuilt on next use.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

/**
 * Number of table columns; it is also the fewest stored entries accepted before defaults replace
 * them.
 */
const val COMPUTER_COLUMN_SIZE = 6
/**
 * Column ids kept in OrderItem.order; makeListAlways maps each one to a header name.
 */
const val COMPUTERS_CHECK = 0
const val COMPUTERS_COMPUTER = 1
const val COMPUTERS_IP = 2
const val COMPUTERS_PORT = 3
const val COMPUTERS_BOINC = 4
const val COMPUTERS_STATUS = 5

class OrderComputers {
    /**
     * Default widths indexed by column id: check 4, computer 20, IP 14, port 14, BOINC 10, status
     * 38.
     */
    private val mComputerWidth = arrayOf(4, 20, 14, 14, 10, 38)
    /**
     * Stored order: an entry's index in this list is its display position, and its order field is
     * the column id.
     */
    var mOrderArrayComputers:ArrayList<OrderItem> = ArrayList()

    /**
     * Cached header list returned by makeList; rebuilt only while it holds fewer than six items.
     */
    private var mOrderArray:ArrayList<OrderItem> = ArrayList()
    /**
     * Maps column id to display position; stays empty until order is read after a reset.
     */
    private var mOrderComputerSize:Array<Int> = arrayOf()

    /**
     * A missing or empty preference, or fewer than six stored entries, is replaced by the default
     * list in memory only; nothing is written here.
     */
    private fun getOrderListFromShared(){
        try {
            mOrderArrayComputers.clear()
            var strOrderList = gSharedPreferences!!.getString(theApp.getString(R.string.shared_preferences_order_computers), "")
            if (!strOrderList.isNullOrEmpty()) {
                var orderList = GsonBuilder().create().fromJson(strOrderList, Array<OrderItem>::class.java)
                for (orderI in orderList){
                    mOrderArrayComputers.add(orderI)
                }
            }
            if (mOrderArrayComputers.size<COMPUTER_COLUMN_SIZE) {
                defaultComputersOrder()
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderComputers:getListFromShared"+e)
        }
    }
    private fun putOrderListToShared(){
        try {
            gSharedPreferences!!.edit().putString(theApp.getString(R.string.shared_preferences_order_computers), GsonBuilder().create().toJson(mOrderArrayComputers)).apply()
        } catch (e:java.lang.Exception) {
            xLog.e("OrderComputers:putListToShared:"+e)
        }
    }
    /**
     * Writes the defaults, then clears the in-memory list so makeListAlways reads them back from
     * preferences; apply updates the in-memory preferences at once, so that read sees the new
     * value.
     */
    fun resetToDefault(){
        defaultComputersOrder()
        putOrderListToShared()
        mOrderArrayComputers.clear()
        makeListAlways()
    }
    /**
     * Keeps the given list itself as the stored order and writes it; the cached header list and
     * position array are not rebuilt here.
     */
    fun save(items:ArrayList<OrderItem>){
        mOrderArrayComputers = items
        putOrderListToShared()
    }
    /**
     * Builds twenty entries whose order equals their index, so the column ids come out in natural
     * order; ids 0 to 5 take widths from mComputerWidth and the rest get 10.
     */
    private fun defaultComputersOrder(){
        try {
            val max = mComputerWidth.size
            mOrderArrayComputers.clear()
            var i = 0
            while (i < ORDER_MAX_ITEMS){
                val orderItem = OrderItem()
                orderItem.order = i
                if (i<max)
                    orderItem.size = mComputerWidth[i]
                else
                    orderItem.size = 10
                mOrderArrayComputers.add(orderItem)
                i++
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderComputers:defaultComputersOrder:" + e)
        }
    }
    fun reset(){
        mOrderComputerSize = arrayOf()
        mOrderArray.clear()
    }
	/**
	 * The array is built once and then cached; an empty array triggers the rebuild, and reset
	 * empties it again.
	 */
	val order: Array<Int> get() {
        if (mOrderComputerSize.isNotEmpty()) {
            return mOrderComputerSize
        }
        if (mOrderComputerSize.size<COMPUTER_COLUMN_SIZE){
            getOrderAlways()
        }
        return mOrderComputerSize
    }
    /**
     * Inverts the first six stored entries by setting result[item.order] = i for display position
     * i; stored ids 1, 0, 2, 3, 4, 5 give 1, 0, 2, 3, 4, 5, so column 1 is shown first. Entries
     * past the sixth are counted but not written.
     */
    private fun getOrderAlways(): Array<Int> {
        try {
            mOrderComputerSize = arrayOf(0, 0, 0, 0, 0,0)
            var i = 0
            for (item in mOrderArrayComputers) {
                if (i < COMPUTER_COLUMN_SIZE) {
                        mOrderComputerSize[item.order] = i
                }
                i++
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderComputers:getOrderAlways:" + e)
        }
        return mOrderComputerSize
    }

    /**
     * Returns the cached list once it is complete; otherwise it loads the stored order if that
     * holds too few entries and rebuilds.
     */
    fun makeList(): ArrayList<OrderItem> {
        if(mOrderArray.size >= COMPUTER_COLUMN_SIZE)
            return mOrderArray
        if (mOrderArrayComputers.size<COMPUTER_COLUMN_SIZE) {
            getOrderListFromShared()
        }
        if (mOrderArray.size<COMPUTER_COLUMN_SIZE) {
            makeListAlways()
        }
        return mOrderArray
    }
    /**
     * Builds one header item per display position from the stored entry at that position, copying
     * its size and id and naming it by the id.
     */
    private fun makeListAlways() {
        try {
            if (mOrderArrayComputers.size < COMPUTER_COLUMN_SIZE) {
                getOrderListFromShared()
            }
            mOrderArray = ArrayList()
            // The size check above provides these indexes by falling back to defaults.
            for (i in 0 until COMPUTER_COLUMN_SIZE) {
                val o = mOrderArrayComputers[i]
                val orderItem = OrderItem()
                orderItem.size = o.size
                orderItem.order = o.order
                when (o.order) {
                    COMPUTERS_CHECK -> {
                        orderItem.name = "\u2713\n"
                    }//✓
                    COMPUTERS_COMPUTER -> {
                        orderItem.name = "Computer\n "
                    }
                    COMPUTERS_IP -> {
                        orderItem.name = "IP\n "
                    }
                    COMPUTERS_PORT -> {
                        orderItem.name = "Port\n "
                    }
                    COMPUTERS_BOINC -> {
                        orderItem.name = "BOINC\n "
                    }
                    COMPUTERS_STATUS -> {
                        orderItem.name = "Status\n "
                    }
                }
                mOrderArray.add(orderItem)
            }
        } catch(e:java.lang.Exception) {
            xLog.e("OrderComputers:makeListAlways:" + e)
        }
    }
}
