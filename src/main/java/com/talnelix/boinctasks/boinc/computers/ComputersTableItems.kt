/*
 * Holds table rows as string arrays in the order added, and size reports the row count.
 */
package com.talnelix.boinctasks.boinc.computers

class ComputersTableItems {
    var mItemList: ArrayList<Array<String>> = ArrayList()

    fun add(item:Array<String>) {
        mItemList.add(item)
    }
    fun size() : Int {
        return mItemList.size
    }
}
