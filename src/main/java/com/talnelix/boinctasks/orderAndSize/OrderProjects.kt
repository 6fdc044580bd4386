/*
 * Keeps the projects table's column order and widths as a Gson-serialised array of OrderItem in
 * shared preferences. The stored list is loaded lazily and replaced by a default identity order
 * when it has fewer than PROJECT_COLUMN_SIZE entries. From it, makeList builds a labelled header
 * list and order builds a column-to-place array, and both stay cached until reset.
 */
package com.talnelix.boinctasks.orderAndSize

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gSharedPreferences
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.theApp
import com.google.gson.GsonBuilder

const val PROJECT_COLUMN_PROJECT = 0
const val PROJECT_COLUMN_TEAM = 1
const val PROJECT_COLUMN_CREDITS = 2
const val PROJECT_COLUMN_CREDITS_AVG = 3
const val PROJECT_COLUMN_CREDITS_HOST = 4
const val PROJECT_COLUMN_CREDITS_HOST_AVG = 5
const val PROJECT_COLUMN_STATUS = 6
const val PROJECT_COLUMN_COMPUTER = 7
const val PROJECT_COLUMN_SIZE = 8

class OrderProjects {
    /**
     * List position is the display place, item.order is the column id and item.size is its width.
     */
    var mOrderArrayProjects: ArrayList<OrderItem> = ArrayList()
    private val mProjectsWidth = arrayOf(10, 14, 15, 15, 15, 15, 20, 20)

    private var mOrderArray = ArrayList<OrderItem>()
    /**
     * Indexed by column id, this holds that column's display place; empty means not yet computed.
     */
    private var mOrderProjectSize = arrayOf<Int>()

    /**
     * A Gson parse error is logged and leaves the list empty. A stored array that is shorter, or
     * absent, is replaced by the defaults, while a longer one is kept whole.
     */
    private fun getOrderListFromShared() {
        try {
            mOrderArrayProjects.clear()
            val answer = gSharedPreferences!!.getString(theApp.getString(R.string.shared_preferences_order_projects),"")
            if(!answer.isNullOrEmpty()) {
                val gson = GsonBuilder().create()
                val itemArray = gson.fromJson(answer, Array<OrderItem>::class.java)
                for (item in itemArray) {
                    mOrderArrayProjects.add(item)
                }
            }
            if(mOrderArrayProjects.size<PROJECT_COLUMN_SIZE)
                defaultProjectOrder()
        } catch (e: Exception) {
            xLog.e("OrderProjects:getListFromShared"+e)
        }
    }

    private fun putOrderListToShared() {
        try {
            val gson = GsonBuilder().create()
            val answer = gson.toJson(mOrderArrayProjects)
            gSharedPreferences!!.edit().putString(theApp.getString(R.string.shared_preferences_order_projects), answer).apply()
        } catch (e: Exception) {
            xLog.e("OrderProjects:putListToShared:" + e)
        }
    }

    /**
     * Keeps the caller's list itself, not a copy; the two caches are not rebuilt here, so reset()
     * is needed for them to follow the new order.
     */
    fun save(items: ArrayList<OrderItem>) {
        mOrderArrayProjects = items
        putOrderListToShared()
    }

    fun resetToDefault() {
        defaultProjectOrder()
        putOrderListToShared()
        // Clearing makes makeListAlways reload the values just saved, since apply() updates the
        // in-memory preferences at once.
        mOrderArrayProjects.clear()
        makeListAlways()
    }

    /**
     * Item n gets column id n and width mProjectsWidth[n], or 10 for an id past the width table.
     */
    private fun defaultProjectOrder() {
        val widthLen = mProjectsWidth.size
        mOrderArrayProjects.clear()
        for(order in 0 until PROJECT_COLUMN_SIZE) {
            val item = OrderItem()
            item.order = order
            if(order<widthLen)
                item.size = mProjectsWidth[order]
            else
                item.size = 10
            mOrderArrayProjects.add(item)
        }
    }

    fun reset() {
        mOrderProjectSize = arrayOf()
        mOrderArray.clear()
    }

    val order: Array<Int> get() {
        if(mOrderProjectSize.isNotEmpty())
            return mOrderProjectSize
        if(mOrderProjectSize.size<PROJECT_COLUMN_SIZE)
            return getOrderAlways()
        return mOrderProjectSize
    }

    /**
     * Inverts the stored list: for column ids stored as [2, 0, 1, ...], entry 2 gets 0, entry 0
     * gets 1 and entry 1 gets 2. It reads mOrderArrayProjects as already loaded, for example by
     * makeList. A column id outside the array throws and is logged, leaving the array partly
     * filled.
     */
    private fun getOrderAlways(): Array<Int> {
        try {
            mOrderProjectSize = Array(PROJECT_COLUMN_SIZE) { 0 }
            for (order in 0 until PROJECT_COLUMN_SIZE) {
                mOrderProjectSize[order] = 0
            }
            var place = 0
            for (orderItem in mOrderArrayProjects) {
                if (place < PROJECT_COLUMN_SIZE) {
                    mOrderProjectSize[orderItem.order] = place
                }
                place++
            }
        } catch (e: Exception) {
            xLog.e("OrderProjects:getOrderAlways:" + e)
        }
        return mOrderProjectSize
    }

    /**
     * Returns the cache itself once it is complete; otherwise it loads the stored order if needed
     * and rebuilds.
     */
    fun makeList(): ArrayList<OrderItem> {
        if(mOrderArray.size>=PROJECT_COLUMN_SIZE)
            return mOrderArray
        if(mOrderArrayProjects.size<PROJECT_COLUMN_SIZE)
            getOrderListFromShared()
        if(mOrderArray.size<PROJECT_COLUMN_SIZE)
            makeListAlways()
        return mOrderArray
    }

    private fun makeListAlways() {
        try {
            if(mOrderArrayProjects.size<PROJECT_COLUMN_SIZE)
                getOrderListFromShared()
            mOrderArray = ArrayList<OrderItem>()

            // A stored list shorter than PROJECT_COLUMN_SIZE throws on indexing here, is logged,
            // and leaves mOrderArray partly built.
            for(i in 0 until PROJECT_COLUMN_SIZE) {
                val orderItem = mOrderArrayProjects[i]
                val newItem = OrderItem()
                newItem.size = orderItem.size
                newItem.order = orderItem.order
                // The label follows the column id, not the list position.
                when(orderItem.order) {
                    PROJECT_COLUMN_PROJECT -> newItem.name = "Project\n "
                    PROJECT_COLUMN_TEAM -> newItem.name = "Team\n "
                    PROJECT_COLUMN_CREDITS -> newItem.name = "Credits\n "
                    PROJECT_COLUMN_CREDITS_AVG -> newItem.name = "A. Cred\n "
                    PROJECT_COLUMN_CREDITS_HOST -> newItem.name = "Host Cred\n "
                    PROJECT_COLUMN_CREDITS_HOST_AVG -> newItem.name = "Host A. Cred\n "
                    PROJECT_COLUMN_STATUS -> newItem.name = "Status\n "
                    PROJECT_COLUMN_COMPUTER -> newItem.name = "Computer\n "
                }
                mOrderArray.add(newItem)
            }
        } catch (e: Exception) {
            xLog.e("OrderProjects:makeListAlways:" + e)
        }
    }

}
