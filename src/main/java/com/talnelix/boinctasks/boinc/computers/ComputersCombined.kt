/*
 * Gathers computer table rows from several sources into one table, then hands them to the app's
 * computer table and sets its header state. first must run before add or finish, because the
 * lateinit table is created there.
 */
package com.talnelix.boinctasks.boinc.computers

import com.talnelix.boinctasks.theApp

var gComputersCombined = ComputersCombined()

class ComputersCombined {
    private lateinit var mComputerItemsCombined: ComputersTableItems

    fun first() {
        mComputerItemsCombined = ComputersTableItems()
    }

    fun add(computerItems: ComputersTableItems?) {
        if (computerItems == null) return
        for(item in computerItems.mItemList) {
            mComputerItemsCombined.add(item)
        }
    }

    fun finish(state : Int) {
        theApp.mComputerTable?.addAll(mComputerItemsCombined)
        theApp.mHeaderTable?.setHeader(state)
    }


}
