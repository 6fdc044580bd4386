/*
 * Holds message rows as string arrays in one mutable list that add() appends to and size() counts.
 */
package com.talnelix.boinctasks.boinc.messages

class MessagesTableItems {

    var mItemList: ArrayList<Array<String>> = ArrayList()

    constructor() {
    }

    fun add (messageItem: Array<String>) {
        mItemList.add(messageItem)
    }

    fun size(): Int {
        return mItemList.size
    }
}
