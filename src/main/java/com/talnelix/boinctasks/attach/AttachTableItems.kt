package com.talnelix.boinctasks.attach

/**
 * Wraps the mutable project list that AttachTable shares with its adapter.
 */
class AttachTableItems {

    var mItemList: ArrayList<ProjectListItem>

    init {
        mItemList = ArrayList()
    }

    fun add(item: ProjectListItem) {
        mItemList.add(item)
    }

    fun size(): Int {
        return mItemList.size
    }
}
