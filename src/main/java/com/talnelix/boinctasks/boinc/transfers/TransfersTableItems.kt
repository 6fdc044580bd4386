/*
 * Holds transfer rows, each an array of column strings, in insertion order.
 */
package com.talnelix.boinctasks.boinc.transfers

class TransfersTableItems {

    var mItemList = ArrayList<Array<String>>()

    fun add(item: Array<String>) {
        mItemList.add(item)
    }

    fun size(): Int {
        return mItemList.size
    }

}
