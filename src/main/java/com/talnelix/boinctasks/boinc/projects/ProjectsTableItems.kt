/*
 * Holds project rows, each an array of column strings, in a mutable list that callers read and
 * change directly.
 */
package com.talnelix.boinctasks.boinc.projects

import java.util.ArrayList

class ProjectsTableItems() {
    var mItemList = ArrayList<Array<String>>()

    fun add(item : Array<String>) {
        mItemList.add(item)
    }
    fun size():Int {
        return mItemList.size
    }
}
