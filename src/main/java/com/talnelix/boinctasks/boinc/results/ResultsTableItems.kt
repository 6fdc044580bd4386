/*
 * Holds a growable list of string-array rows, one array per table line.
 */
package com.talnelix.boinctasks.boinc.results

class ResultsTableItems {
    var mItemList = ArrayList<Array<String>>()
    fun add(item: Array<String>){
        mItemList.add(item)
    }
    fun size() : Int {
        return mItemList.size
    }
}
