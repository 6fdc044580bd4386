/*
 * Collects the tasks that processResults does not show singly and merges them into grouped rows.
 * addFilter is called once per task and either updates the first matching group or starts a new
 * one. addItems then turns every group into a nine-column row in the column order from gOrder and
 * appends it to the table.
 */
package com.talnelix.boinctasks.boinc.results

import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

import java.util.ArrayList

class FilterResults {

    /**
     * Groups are kept in first-seen order, and addItems emits them in this order.
     */
    private val mFilterArray: ArrayList<FilterResultItem> = ArrayList()

    // Tasks with the same computer, application and status are merged into one row
    fun addFilter(project:String, application:String, name:String, elapsed:String, fraction: String, timeleft: String, status:String, deadline: String, computer: String) {

        try {
            for (item in mFilterArray) {
                if ((item.computer == computer) && (item.application == application) && (item.status == status)) {
                    // The count rises before the numeric updates. If a value then fails to parse,
                    // such as a blank progress, the task is still counted but the later updates
                    // are skipped.
                    try {
                        item.nr += 1
                        // Keeps the group's largest deadline, elapsed time and progress, compared
                        // as floats, and sums the time left: times left of 100 and 250 give 350.
                        if(item.deadline.toFloat() < deadline.toFloat()) item.deadline = deadline
                        if(item.elapsed.toFloat() < elapsed.toFloat()) item.elapsed = elapsed
                        if(item.fraction.toFloat() < fraction.toFloat()) item.fraction = fraction
                        item.timeLeftI += timeleft.toInt()
                    } catch (e: Exception) {
                        xLog.e("FilterResults:addFilter:==:$e")
                    }
                    return
                }
            }
            val newItem = FilterResultItem()
            newItem.name = name
            newItem.nr = 1
            newItem.status = status
            newItem.application = application
            newItem.project = project
            newItem.elapsed = elapsed
            newItem.fraction = fraction
            newItem.elapsed = elapsed
            newItem.deadline = deadline
            // A time left that is not an integer throws here, and the task is logged and not
            // added.
            newItem.timeLeftI = timeleft.toInt()
            newItem.computer = computer
            mFilterArray.add(newItem)
        } catch (e: Exception) {
            xLog.e("FilterResults:addFilter:$e")
        }
    }
    fun addItems(items: ResultsTableItems) {

        try {
            val pos = gOrder!!.mOrderResults.order
            val pos0 = pos[0]
            val pos1 = pos[1]
            val pos2 = pos[2]
            val pos3 = pos[3]
            val pos4 = pos[4]
            val pos5 = pos[5]
            val pos6 = pos[6]
            val pos7 = pos[7]
            val pos8 = pos[8]

            for (item in mFilterArray) {
                // A group of one shows the task's name, while larger groups show their count, e.g.
                // "3 [Tasks]"; only the first task's name is kept.
                val task = if(item.nr == 1) item.name else "${item.nr} [Tasks]"
                val timeLeftS = item.timeLeftI.toString()
                val results = Array(9) { "" }
                for (x in 0 until 9) {
                    // Slots not covered by the order keep "10", as in processResults.
                    results[x] = "10"
                }
                results[pos0] = item.project
                results[pos1] = item.application
                results[pos2] = task
                results[pos3] = item.elapsed
                results[pos4] = item.fraction
                results[pos5] = timeLeftS
                results[pos6] = item.status
                results[pos7] = item.deadline
                results[pos8] = item.computer
                items.add(results)
            }
        } catch (e: Exception) {
            xLog.e("FilterResults:addItems:$e")
        }
    }
}
