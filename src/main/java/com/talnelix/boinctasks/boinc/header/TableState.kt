/*
 * Builds the column titles for the projects, transfers, tasks, messages and computers tables, and
 * records each column's width as it does so. Titles and widths come from the shared gOrder lists.
 * The sorted column and its direction come from gTableSorting, and the sorted column's title gets
 * a leading marker: "^", or "v" when that table's direction flag is set. mCurrentWidth is filled
 * only inside header, so header must be called for a table before its widths are read. reset
 * returns all five order lists to their start state through their own reset methods.
 */
package com.talnelix.boinctasks.boinc.header

import com.talnelix.boinctasks.TAB_STATE_COMPUTERS
import com.talnelix.boinctasks.TAB_STATE_MESSAGES
import com.talnelix.boinctasks.TAB_STATE_PROJECTS
import com.talnelix.boinctasks.TAB_STATE_TASKS
import com.talnelix.boinctasks.TAB_STATE_TRANSFERS
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.orderAndSize.Order
import com.talnelix.boinctasks.orderAndSize.OrderItem

/**
 * Declared before gTableState so its null initializer runs first; the TableState constructor below
 * then fills it in, and a later null initializer would wipe that out.
 */
var gOrder: Order? = null
/**
 * Shared instance; constructing it creates gOrder when none exists yet.
 */
var gTableState: TableState = TableState()

class TableState {
    // Width of each column of the table most recently passed to header, copied from OrderItem.size
    // in list order. Slots past that list's length keep values from earlier tables.
    var mCurrentWidth = IntArray(20)
    init {
        if (gOrder==null) gOrder = Order()
    }
    // Returns ten titles, or null if anything throws, for example when an order list has fewer
    // entries than the indices read below. Unused titles stay empty: messages fill five, computers
    // six, projects and transfers eight, tasks nine. Example: tasks sorted by column 2 with
    // mResultsDirection true gives name2 = "v" + its title.
    fun header(state:Int) : TableHeaderName? {
        //state selects the table whose header is built.
        try {
            var name0 = ""
            var name1 = ""
            var name2 = ""
            var name3 = ""
            var name4 = ""
            var name5 = ""
            var name6 = ""
            var name7 = ""
            var name8 = ""
            var name9 = ""
            var marker = "^"
            var default = ""
            when (state) {
                TAB_STATE_PROJECTS -> {
                    // The !! throws if gOrder is null; the catch below turns that into a null
                    // result.
                    val projectsList = gOrder!!.mOrderProjects.makeList()
                    setCurrentWidth(projectsList)
                    if (gTableSorting.mProjectDirection)
                        marker = "v"
                    name0 = projectsList[0].name
                    name1 = projectsList[1].name
                    name2 = projectsList[2].name
                    name3 = projectsList[3].name
                    name4 = projectsList[4].name
                    name5 = projectsList[5].name
                    name6 = projectsList[6].name
                    name7 = projectsList[7].name
                    // The sort index picks the title that gets the marker; an index outside 0..7
                    // leaves every title unmarked.
                    when(gTableSorting.mProjects) {
                        0-> name0 = marker + name0
                        1-> name1 = marker + name1
                        2-> name2 = marker + name2
                        3-> name3 = marker + name3
                        4-> name4 = marker + name4
                        5-> name5 = marker + name5
                        6-> name6 = marker + name6
                        7-> name7 = marker + name7
                    }
                }
                TAB_STATE_TRANSFERS -> {
                    val transferList = gOrder!!.mOrderTransfers.makeList()
                    setCurrentWidth(transferList)
                    if (gTableSorting.mProjectDirection)
                        marker = "v"
                    name0 = transferList[0].name
                    name1 = transferList[1].name
                    name2 = transferList[2].name
                    name3 = transferList[3].name
                    name4 = transferList[4].name
                    name5 = transferList[5].name
                    name6 = transferList[6].name
                    name7 = transferList[7].name
                    when(gTableSorting.mTransfers) {
                        0-> name0 = marker + name0
                        1-> name1 = marker + name1
                        2-> name2 = marker + name2
                        3-> name3 = marker + name3
                        4-> name4 = marker + name4
                        5-> name5 = marker + name5
                        6-> name6 = marker + name6
                        7-> name7 = marker + name7
                    }
                }
                TAB_STATE_TASKS -> {
                    val resultList = gOrder!!.mOrderResults.makeList()
                    setCurrentWidth(resultList)
                    if (gTableSorting.mResultsDirection)
                        marker = "v"
                    name0 = resultList[0].name
                    name1 = resultList[1].name
                    name2 = resultList[2].name
                    name3 = resultList[3].name
                    name4 = resultList[4].name
                    name5 = resultList[5].name
                    name6 = resultList[6].name
                    name7 = resultList[7].name
                    name8 = resultList[8].name
                    when(gTableSorting.mResults) {
                        0-> name0 = marker + name0
                        1-> name1 = marker + name1
                        2-> name2 = marker + name2
                        3-> name3 = marker + name3
                        4-> name4 = marker + name4
                        5-> name5 = marker + name5
                        6-> name6 = marker + name6
                        7-> name7 = marker + name7
                        8-> name8 = marker + name8
                    }
                }
                TAB_STATE_MESSAGES -> {
                    val resultList = gOrder!!.mOrderMessages.makeList()
                    setCurrentWidth(resultList)
                    if (gTableSorting.mMessagesDirection)
                        marker = "v"
                    name0 = resultList[0].name
                    name1 = resultList[1].name
                    name2 = resultList[2].name
                    name3 = resultList[3].name
                    name4 = resultList[4].name
                    when(gTableSorting.mMessages) {
                        0-> name0 = marker + name0
                        1-> name1 = marker + name1
                        2-> name2 = marker + name2
                        3-> name3 = marker + name3
                        4-> name4 = marker + name4
                    }
                }
                TAB_STATE_COMPUTERS -> {
                    val computerList = gOrder!!.mOrderComputers.makeList()
                    setCurrentWidth(computerList)
                    if (gTableSorting.mComputerDirection)
                        marker = "v"
                    name0 = computerList[0].name
                    name1 = computerList[1].name
                    name2 = computerList[2].name
                    name3 = computerList[3].name
                    name4 = computerList[4].name
                    name5 = computerList[5].name
                    // Only column 1 or 2 can carry the marker here; a sort index of 0 or 3..5
                    // leaves every computer title unmarked.
                    when(gTableSorting.mComputers) {
                        1-> name1 = marker + name1
                        2-> name2 = marker + name2
                    }
                }
                else -> {
                    // Unknown state: every title is empty and mCurrentWidth is left unchanged.
                    name0 = default
                    name1 = default
                    name2 = default
                    name3 = default
                    name4 = default
                    name5 = default
                    name6 = default
                    name7 = default
                    name8 = default
                    name9 = default
                }
            }
            return TableHeaderName(name0, name1, name2, name3, name4, name5, name6, name7, name8, name9)
        } catch (e: Exception) {
            xLog.e("TableState:header:${e}")
            return null
        }
    }

    // Copies each item's size to the same position in mCurrentWidth. A list longer than 20 throws
    // on index 20; the first 20 widths are already stored and the error is only logged.
    private fun setCurrentWidth(list: ArrayList<OrderItem>) {
        try {
            var i = 0
            list.forEach {
                mCurrentWidth[i] = it.size
                i++
            }
        } catch (e: Exception) {
            xLog.e("TableState:header:${e}")
        }
    }

    // Resets the five order lists in turn; if one throws, or gOrder is null, the rest are skipped
    // and the error is logged.
    fun reset() {
        try {
            gOrder!!.mOrderResults.reset()
            gOrder!!.mOrderTransfers.reset()
            gOrder!!.mOrderComputers.reset()
            gOrder!!.mOrderMessages.reset()
            gOrder!!.mOrderProjects.reset()
        } catch (e: Exception) {
            xLog.e("TableState:reset:${e}")
        }
    }
}
