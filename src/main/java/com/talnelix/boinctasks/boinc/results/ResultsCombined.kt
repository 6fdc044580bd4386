/*
 * Gathers result rows from several add calls into one list, then finish hands that list to the
 * results table and refreshes the header. The list is recreated only in first, so a round without
 * it keeps the earlier rows.
 */
package com.talnelix.boinctasks.boinc.results

import com.talnelix.boinctasks.theApp
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.connection.gConnectionLocal
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.orderAndSize.OrderItem

var gResultsCombined: ResultsCombined = ResultsCombined()

class ResultsCombined {
    private lateinit var mResultItemsCombined: ResultsTableItems

    fun first(){
        mResultItemsCombined = ResultsTableItems()
    }

    fun add(items: ResultsTableItems?){
        if (items == null) return
        try {
            // Entry 8 of the results order array gives the column that is checked for "Localhost";
            // a null or non-OrderItem entry throws before any row is added and is only logged.
            val order = (gOrder?.mOrderResults?.mOrderArrayResults?.get(8) as OrderItem).order
            for (item in items.mItemList) {
                // Localhost rows are only kept while the local connection is up
                if (item[order] == "Localhost") {
                    if (gConnectionLocal.mbConnected) mResultItemsCombined.add(item)
                } else {
                    mResultItemsCombined.add(item)
                }
            }
        } catch (e: Exception) {
            xLog.e("ResultsCombined:add:$e")
        }
    }
    fun finish(state: Int){
        theApp.mResultTable?.addAll(mResultItemsCombined)
        theApp.mHeaderTable?.setHeader(state)
    }
}
