/*
 * Gathers transfer rows from several add calls into one list, then hands it to the transfer table
 * and updates the header; calls must run first, add, finish.
 */
package com.talnelix.boinctasks.boinc.transfers

import com.talnelix.boinctasks.theApp
import com.talnelix.boinctasks.boinc.header.HeaderTable

var gTransfersCombined = TransfersCombined()

class TransfersCombined {

    private lateinit var mTransfersItemsCombined: TransfersTableItems

    fun first() {
        mTransfersItemsCombined = TransfersTableItems()
    }

    fun add(items: TransfersTableItems?) {
        if (items == null)
            return
        for (item in items.mItemList) {
            mTransfersItemsCombined.add(item)
        }
    }

    // The list is not cleared here, so each cycle needs first again.
    fun finish(state: Int) {
        theApp.mTransferTable?.addAll(mTransfersItemsCombined)
        val headerTable: HeaderTable? = theApp.mHeaderTable
        headerTable?.setHeader(state)
    }


}
