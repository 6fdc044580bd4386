/*
 * Keeps the column order and widths of the messages table, stored in shared preferences as a Gson
 * JSON array of OrderItem, in the same way as the computers store but with five columns. Loading
 * falls back to twenty default entries when fewer than five are stored. makeList builds five named
 * header items and caches them, and the order getter derives each column id's display position.
 * Unlike the computers store, save and resetToDefault both write and then rebuild the header list
 * from preferences.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

//messages
const val MESSAGE_COLUMN_SIZE = 5
/**
 * Column ids kept in OrderItem.order and mapped to header names in makeListAlways.
 */
const val MESSAGE_COLUMN_NR = 0
const val MESSAGE_COLUMN_PROJECT = 1
const val MESSAGE_COLUMN_TIME = 2
const val MESSAGE_COLUMN_MESSAGE = 3
const val MESSAGE_COLUMN_COMPUTER = 4

class OrderMessages {
    /**
     * Default widths by column id: Nr 6, project 10, time 10, message 74, computer 20.
     */
    private val mMessagesWidth = arrayOf(6, 10, 10, 74, 20)

    /**
     * Stored order: list index is the display position, and each entry's order field is a column
     * id.
     */
    private var mOrderArrayMessages:ArrayList<OrderItem> = ArrayList()

    /**
     * Cached header list returned by makeList; rebuilt only while it holds fewer than five items.
     */
    private var mOrderArray:ArrayList<OrderItem> = ArrayList()
    /**
     * Maps column id to display position; stays empty until order is read after a reset.
     */
    private var mOrderMessageSize:Array<Int> = arrayOf()

    /**
     * A missing, empty or short stored list is replaced by defaults in memory only; nothing is
     * written here.
     */
    private fun getOrderListFromShared(){
        try {
            mOrderArrayMessages.clear()
            var strOrderList = gSharedPreferences!!.getString(theApp.getString(R.string.shared_preferences_order_messages), "")
            if (!strOrderList.isNullOrEmpty()) {
                var orderList = GsonBuilder().create().fromJson(strOrderList, Array<OrderItem>::class.java)
                for (orderI in orderList){
                    mOrderArrayMessages.add(orderI)
                }
            }
            if (mOrderArrayMessages.size<MESSAGE_COLUMN_SIZE) {
                defaultMessagesOrder()
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderMessages:getListFromShared"+e)
        }
    }
    private fun putOrderListToShared(){
        try {
            gSharedPreferences!!.edit().putString(theApp.getString(R.string.shared_preferences_order_messages), GsonBuilder().create().toJson(mOrderArrayMessages)).apply()
        } catch (e:java.lang.Exception) {
            xLog.e("OrderMessages:putListToShared:"+e)
        }
    }
    /**
     * Writes the given list, then clears the held list so makeListAlways sees fewer than five
     * entries and reloads from preferences; apply makes the new value readable at once.
     */
    fun save(items:ArrayList<OrderItem>){
        mOrderArrayMessages = items
        putOrderListToShared()
        mOrderArrayMessages.clear()
        makeListAlways()
    }
    /**
     * Same write-then-reload sequence as save, with the defaults as the written list.
     */
    fun resetToDefault(){
        defaultMessagesOrder()
        putOrderListToShared()
        mOrderArrayMessages.clear()
        makeListAlways()
    }
    /**
     * Twenty entries whose order equals their index; ids 0 to 4 take widths from mMessagesWidth,
     * and the rest get width 10.
     */
    private fun defaultMessagesOrder(){
        val max = mMessagesWidth.size
        mOrderArrayMessages.clear()
        var i = 0
        while (i < ORDER_MAX_ITEMS){
            val orderItem = OrderItem()
            orderItem.order = i
            if (i<max)
                orderItem.size = mMessagesWidth[i]
            else
                orderItem.size = 10
            mOrderArrayMessages.add(orderItem)
            i++
        }
    }
    fun reset(){
        mOrderMessageSize = arrayOf()
        mOrderArray.clear()
    }
    /**
     * The array is built on first read and then cached; reset empties it again.
     */
    val order: Array<Int> get() {
        if (mOrderMessageSize.isNotEmpty()) {
            return mOrderMessageSize
        }
        if (mOrderMessageSize.size<MESSAGE_COLUMN_SIZE){
            getOrderAlways()
        }
        return mOrderMessageSize
    }

    /**
     * Sets result[item.order] = display position for the first five entries; stored ids 3, 0, 1,
     * 2, 4 give 1, 2, 3, 0, 4, so the message column is shown first.
     */
    private fun getOrderAlways():Array<Int> {
        try {
            mOrderMessageSize = arrayOf(0, 0, 0, 0, 0)
            var i = 0
            for (item in mOrderArrayMessages) {
                if (i < MESSAGE_COLUMN_SIZE)
                    mOrderMessageSize[item.order] = i
                i++
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderMessages:getOrder:" + e)
        }
        return mOrderMessageSize
    }
    /**
     * Returns the cached list once it holds all five headers; reset forces a rebuild.
     */
    fun makeList(): ArrayList<OrderItem> {
        if(mOrderArray.size >= MESSAGE_COLUMN_SIZE)
            return mOrderArray
        if (mOrderArrayMessages.size<MESSAGE_COLUMN_SIZE) {
            getOrderListFromShared()
        }
        if (mOrderArray.size<MESSAGE_COLUMN_SIZE) {
            makeListAlways()
        }
        return mOrderArray
    }
    /**
     * One header item per display position, copying size and column id from the stored entry there
     * and naming it by the id.
     */
    private fun makeListAlways() {
        try {
            if (mOrderArrayMessages.size < MESSAGE_COLUMN_SIZE) {
                getOrderListFromShared()
            }
            mOrderArray = ArrayList()
            // 0..4 covers the five columns; the load above falls back to defaults whenever fewer
            // than five entries are stored.
            for (i in 0..4) {
                val o = mOrderArrayMessages[i]
                val orderItem = OrderItem()
                orderItem.size = o.size
                orderItem.order = o.order
                when (o.order) {
                    MESSAGE_COLUMN_NR -> {
                        orderItem.name = "Nr\n "
                    }
                    MESSAGE_COLUMN_PROJECT -> {
                        orderItem.name = "Project\n "
                    }
                    MESSAGE_COLUMN_TIME -> {
                        orderItem.name = "Time\n "
                    }
                    MESSAGE_COLUMN_MESSAGE -> {
                        orderItem.name = "Message\n "
                    }
                    MESSAGE_COLUMN_COMPUTER -> {
                        orderItem.name = "Computer\n "
                    }
                }
                mOrderArray.add(orderItem)
            }
        } catch (e:java.lang.Exception) {
            xLog.e("OrderMessages:makeListAlways:"+e)
        }
    }
}
