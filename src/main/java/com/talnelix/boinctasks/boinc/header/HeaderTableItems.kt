/*
 * Builds header rows from a table state and appends them to a mutable list that callers read
 * directly.
 */
package com.talnelix.boinctasks.boinc.header

import java.util.ArrayList

class HeaderTableItems{
    var mItemList: ArrayList<HeaderTableItem> = ArrayList()

    fun addHeader(state: Int){
        val headerItem = header(state)
        mItemList.add(headerItem)
    }

    fun header(state: Int): HeaderTableItem{
        // The !! throws NullPointerException when no header exists for this state.
        val item = gTableState.header(state)!!
        // Only h1 to h9 are copied across; h10 is never read.
        return HeaderTableItem(item.h1,item.h2,item.h3,item.h4,item.h5,item.h6,
                               item.h7,item.h8,item.h9,""
        )
    }

    fun add(item: HeaderTableItem){
        mItemList.add(item)
    }

    fun size():Int{
        return mItemList.size
    }
}
