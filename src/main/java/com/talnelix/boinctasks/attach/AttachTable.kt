/*
 * Binds a RecyclerView to a list of ProjectListItem entries. first must run before addAll, because
 * it creates the item store, hands that store's list to the adapter and sets a vertical linear
 * layout. addAll replaces the contents of that same list in place and then tells the adapter to
 * redraw.
 */
package com.talnelix.boinctasks.attach

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.helper.xLog

class AttachTable {

    private lateinit var mAttachItems: AttachTableItems
    private lateinit var mAttachItemsAdapter: AttachItemsAdapter
    private lateinit var mRvAttach: RecyclerView

    fun first(theApp: MainActivity,rvAttach: RecyclerView) {
        mRvAttach = rvAttach
        try {
            mAttachItems = AttachTableItems()
            mAttachItemsAdapter = AttachItemsAdapter(this,mAttachItems.mItemList)
            mRvAttach.setAdapter(mAttachItemsAdapter)
            mRvAttach.setLayoutManager(LinearLayoutManager(theApp));
        } catch (e: Exception) {
            xLog.e("AttachTable:first:" + e)
        }
    }

    fun addAll(items: ArrayList<ProjectListItem>?) {
        try {
            mAttachItems.mItemList.clear()
            // A null argument throws here after the old items were already cleared, so the table
            // ends up empty and the error is logged.
            for(newItem in items!!){
                mAttachItems.add(newItem)
            }
            mAttachItemsAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            xLog.e("AttachTable:set:" + e)
        }
    }
}
