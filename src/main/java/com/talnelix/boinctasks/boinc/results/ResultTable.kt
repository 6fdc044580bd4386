/*
 * Owns the results RecyclerView and its adapter, both built in first, which must run before addAll
 * because the fields are lateinit. addAll refills the single list the adapter was built on in
 * place, keeps the shared selection in step with the incoming rows, and asks the adapter to redraw
 * everything. Any failure is logged rather than thrown.
 */
package com.talnelix.boinctasks.boinc.results

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

class ResultTable {

    private lateinit var mResultsItemsAdapter: ResultItemsAdapter
    private lateinit var mRvResults: RecyclerView
    private lateinit var mResultItems: ResultsTableItems

    fun first(theApp: MainActivity, rvResults: RecyclerView) {
        mRvResults = rvResults
        try {
            mRvResults.alpha = 1F
            mResultItems = ResultsTableItems()
            mResultsItemsAdapter = ResultItemsAdapter(mResultItems.mItemList)
            mRvResults.adapter = mResultsItemsAdapter
            mRvResults.layoutManager = LinearLayoutManager(theApp)
        } catch (e: Exception) {
            xLog.e("ResultsTable:first:$e")
        }
    }

    fun addAll(items: ResultsTableItems) {
        try {
            val order = gOrder?.mOrderResults?.order
            val mOrderName = order!![2]
            val mOrderProject = order[0]
            val mOrderComputer = order[8]
            // These selection calls bracket the loop: reset before it, each incoming row's name,
            // project and computer reported inside it, removeNotFound after it, so their order
            // must stay.
            gResultsSelected.removeFoundFlag()
            // Cleared and refilled rather than replaced, since the adapter holds a reference to
            // this same list.
            mResultItems.mItemList.clear()
            for(result in items.mItemList){
                mResultItems.mItemList.add(result)
                gResultsSelected.isFound(result[mOrderName],result[mOrderProject],result[mOrderComputer])
            }
            gResultsSelected.removeNotFound()
            mResultsItemsAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            xLog.e("ResultsTable:set:$e")
        }
    }
}
