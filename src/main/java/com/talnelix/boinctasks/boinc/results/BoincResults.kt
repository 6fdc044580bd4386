/*
 * Turns the XML results document into display rows for the task table. processResults first calls
 * parse, which fills two parallel lists with one result record and one active-task record per
 * result element. It then builds a nine-column row for each result, placing each value at the
 * column index taken from gOrder. Running tasks, and every task of the computer named "Localhost",
 * become their own rows; the others go to FilterResults, which merges them into grouped rows
 * appended afterwards. The rows are then sorted on raw numbers and only after that formatted into
 * time text, so sort must run before format.
 */
package com.talnelix.boinctasks.boinc.results

import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.boinc.common.gTableSorting
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.state.BoincState
import com.talnelix.boinctasks.helper.getFormattedTimeDiff
import com.talnelix.boinctasks.helper.getFormattedTimeInterval
import com.talnelix.boinctasks.helper.xLog
import java.io.StringReader
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Display labels with the same texts that getStatus returns and that processResults uses for the
 * "Pr suspended" prefix.
 */
const val TASK_STATUS_READY_START = "Ready start"
const val TASK_STATUS_WAITING = "Waiting run"
const val TASK_STATUS_READY_REPORT = "Ready report"
const val TASK_STATUS_RUNNING = "Running"
const val TASK_STATUS_COMPUTATION = "Computation"
const val TASK_STATUS_SUSPENDED = "Suspended"
const val TASK_STATUS_SUSPENDED_USER = "Suspended Usr"
const val TASK_STATUS_SUSPENDED_BATT = "Suspended Bat"
const val TASK_STATUS_ON_BATTERY = "Battery"
const val TASK_STATUS_RUNNING_HP = "Running HP"
const val TASK_STATUS_SUSPENDED_PR = "Pr suspended"
const val TASK_STATUS_UPLOADING = "Uploading"

class BoincResults {
    /**
     * Text of the latest XML text event. parse assigns it to the field of whichever end tag comes
     * next, and it keeps its value between calls.
     */
    private var text:String = ""
    /**
     * Filled by parse; index i here pairs with index i in mActiveResultsArray.
     */
    private lateinit var mResultsArray: ArrayList<ResultItem>;
    private lateinit var mActiveResultsArray: ArrayList<ActiveResultItem>
    /**
     * Column index of each value in a table row, copied from gOrder on every processResults call
     * and reused by format.
     */
    var mOrderComputer = 0
    private var mOrderProject = 0
    private var mOrderApp = 0
    private var mOrderName = 0
    private var mOrderElapsed = 0
    private var mOrderProgress = 0
    private var mOrderLeft = 0
    private var mOrderStatus = 0
    private var mOrderDeadline = 0
    /**
     * Request text for the results list in the BOINC GUI RPC protocol.
     */
    val boincResultsString = "<get_results/>\n"
    /**
     * Set by parse once a results start tag is seen, and false after a parse that found none.
     */
    private var mbValidResults = false
    fun valid(): Boolean
    {
        return mbValidResults
    }

    /**
     * Returns the rows for one computer's results, with boincState supplying project and
     * application names. An exception in the loop is logged and ends the loop early, for example
     * when a record field was never set. Rows already collected, plus the grouped rows, are still
     * sorted, formatted and returned.
     */
    fun processResults(boincState: BoincState, results: String, computer: String):ResultsTableItems
    {
        val filterResults = FilterResults()
        val resultsTableItems = ResultsTableItems()
        try {
            parse(results)
            val size = mResultsArray.size
            // order[k] gives the column for value k: 0 project, 1 application, 2 name, 3 elapsed,
            // 4 progress, 5 time left, 6 status, 7 deadline, 8 computer.
            mOrderProject = gOrder!!.mOrderResults.order[0]
            mOrderApp = gOrder!!.mOrderResults.order[1]
            mOrderName = gOrder!!.mOrderResults.order[2]
            mOrderElapsed = gOrder!!.mOrderResults.order[3]
            mOrderProgress = gOrder!!.mOrderResults.order[4]
            mOrderLeft = gOrder!!.mOrderResults.order[5]
            mOrderStatus = gOrder!!.mOrderResults.order[6]
            mOrderDeadline = gOrder!!.mOrderResults.order[7]
            mOrderComputer = gOrder!!.mOrderResults.order[8]
            for(projectNum in 0 until size)
            {
                val resultItem = mResultsArray[projectNum]
                // Uses the same index as resultItem, since parse adds one record to each list per
                // result.
                val activeResultItem = mActiveResultsArray[projectNum]
                var projectName = boincState.checkProject(resultItem.projectUrl)
                // An unknown project URL shows "Updating.." and flags the state for refresh.
                if (projectName.isEmpty()) {
                    projectName = "Updating.."
                    boincState.setNeedsUpdate()
                }
                var versionNum: Float
                try {
                    versionNum = resultItem.versionNum.toFloat()
                } catch (e: Exception){
                    // An unreadable version number falls back to 1.0, which is shown as "0.01".
                    versionNum = 1.0f
                }
                // The version is stored times 100, so "712" becomes 7.12 and is printed as "7.12".
                val appVersionVersion = versionNum / 100
                val version = "%.2f".format(appVersionVersion.toDouble())
                val appName = boincState.getAppName(resultItem.wuName)
                val name = resultItem.name
                val reportDeadline = resultItem.reportDeadline
                var state = 0
                try {
                    state = resultItem.state.toInt()
                } catch (e: Exception){
                    // leave 0
                }
                val guiSuspended = resultItem.suspended
                val edfScheduled = resultItem.priority
                var elapsedTime: Int;
                var fractionDone: String;
                var schedulerState: Int;
                var activeTaskState: Int;
                if(activeResultItem.valid)
                {
                    try {
                        elapsedTime = activeResultItem.elapsedTime.toFloat().roundToInt()
                    } catch (e: Exception){
                        elapsedTime = 0
                    }
                    fractionDone = activeResultItem.fractionDone
                    try {
                        // Turns the fraction 0..1 into a percent with three decimals: 0.123456 *
                        // 100000 = 12345.6, which rounds to 12346, and / 1000 gives 12.346.
                        fractionDone = ((fractionDone.toFloat() * 100000).roundToInt().toFloat() / 1000).toString()
                    } catch (e: Exception){
                        fractionDone = ""
                    }
                    // This line has no try of its own, so unreadable text here throws to the outer
                    // catch and stops the loop.
                    schedulerState = activeResultItem.schedulerState.toInt()
                    activeTaskState = activeResultItem.activeTaskState.toInt()
                } else {
                    elapsedTime = 0
                    // A result with no active task shows progress "0", which format later blanks.
                    fractionDone = "0"
                    schedulerState = 0
                    activeTaskState = 0
                }

                // Builds a status code with one character per part when each value is a single
                // digit: edf flag, gui-suspended flag, active task state, scheduler state, result
                // state. For example 0,0,1,2,2 gives "00122", which getStatus maps to "Running". A
                // multi-digit value lengthens the code, so no mapping matches it.
                val status = "" + edfScheduled + guiSuspended + activeTaskState + schedulerState + state
                var statusStr = getStatus(status)
                if(resultItem.projectSuspended)
                {
                    if(statusStr.isNotEmpty())
                        statusStr = ",$statusStr"
                    // For example "Suspended" becomes "Pr suspended,Suspended"; an empty status
                    // gives just "Pr suspended".
                    statusStr = "Pr suspended$statusStr"
                }
                var estimatedTimeRemaining: Int;
                try {
                    estimatedTimeRemaining = resultItem.estimatedTimeRemaining.toFloat().roundToInt()
                } catch (e:Exception){
                    estimatedTimeRemaining = 0
                }
                val estimatedTimeRemainingStr = estimatedTimeRemaining.toString()
                // Every slot starts as "10", so a column the order does not cover keeps that
                // value.
                val rowItem = Array<String>(9){""}
                for(pos in 0..8)
                {
                    rowItem[pos] = "10"
                }
                rowItem[mOrderProject] = projectName
                rowItem[mOrderApp] = version + " " + appName
                rowItem[mOrderName] = name
                rowItem[mOrderElapsed] = elapsedTime.toString()
                rowItem[mOrderProgress] = fractionDone
                rowItem[mOrderLeft] = estimatedTimeRemainingStr
                rowItem[mOrderStatus] = statusStr
                rowItem[mOrderDeadline] = reportDeadline
                rowItem[mOrderComputer] = computer

                // drop(1) ignores the edf flag, so "00122" and "10122" both stay single rows. On
                // other computers, all remaining tasks are merged by computer, application and
                // status.
                if((status.drop(1) == "0122")||(computer == "Localhost")) {
                    resultsTableItems.add(rowItem)
                } else {
                    filterResults.addFilter(
                            projectName,
                            version + " " + appName,
                            name,
                            elapsedTime.toString(),
                            fractionDone,
                            estimatedTimeRemainingStr,
                            statusStr,
                            reportDeadline,
                            computer)
                }
            }
        } catch (e: Exception){
            xLog.e("BoincResults:processResults:$e")
        }

        // Grouped rows go after the single rows and are then sorted together with them.
        filterResults.addItems(resultsTableItems)
        
        // Sort comes before format because sort parses the elapsed, progress and time-left columns
        // as numbers, and format replaces them with display text.
        sort(resultsTableItems)
        format(resultsTableItems)
        return resultsTableItems
    }

    /**
     * Bubble-sorts the rows in place on column gTableSorting.mResults until a pass makes no swap.
     * The kind stored for that column in mOrderArrayResults picks the comparison: kinds 3 to 5
     * compare as floats, kinds 0 to 2, 6 and 7 compare as strings, and any other kind never swaps.
     * With mResultsDirection true, a pair swaps when the left value is smaller, giving descending
     * order; false gives ascending order. A number that fails to parse, such as a blank progress,
     * throws, and the rows stay as far as they were sorted.
     */
    private fun sort(resultsTableItems: ResultsTableItems)
    {
        val itemList = resultsTableItems.mItemList
        val numItems = itemList.size
        try {
            val orderArray = gOrder!!.mOrderResults.mOrderArrayResults
            // bubble sort..
            var swap = true
            while(swap) {
                swap = false
                for(pos0 in 0 until numItems -1)
                {
                    val pos1 = pos0 + 1
                    val strings0 = itemList[pos0]
                    val strings1 = itemList[pos1]
                    var doSort = false
                    val mOrder = orderArray[gTableSorting.mResults].order
                    val mResults = gTableSorting.mResults
                    val mDirection = gTableSorting.mResultsDirection
                    if(mDirection)
                    {
                        when (mOrder) {
                            0 -> {
                                doSort = strings0[mResults] < strings1[mResults]
                            }
                            1 -> {
                                doSort = strings0[mResults] < strings1[mResults]
                            }
                            2 -> {
                                doSort = strings0[mResults] < strings1[mResults]
                            }
                            3 -> {
                                doSort = strings0[mResults].toFloat() < strings1[mResults].toFloat()
                            }
                            4 -> {
                                doSort = strings0[mResults].toFloat() < strings1[mResults].toFloat()
                            }
                            5 -> {
                                doSort = strings0[mResults].toFloat() < strings1[mResults].toFloat()
                            }
                            6 -> {
                                doSort = strings0[mResults] < strings1[mResults]
                            }
                            7 -> {
                                doSort = strings0[mResults] < strings1[mResults]
                            }
                        }
                    } else {
                        when (mOrder) {
                            0 -> {
                                doSort = strings0[mResults] > strings1[mResults]
                            }
                            1 -> {
                                doSort = strings0[mResults] > strings1[mResults]
                            }
                            2 -> {
                                doSort = strings0[mResults] > strings1[mResults]
                            }
                            3 -> {
                                doSort = strings0[mResults].toFloat() > strings1[mResults].toFloat()
                            }
                            4 -> {
                                doSort = strings0[mResults].toFloat() > strings1[mResults].toFloat()
                            }
                            5 -> {
                                doSort = strings0[mResults].toFloat() > strings1[mResults].toFloat()
                            }
                            6 -> {
                                doSort = strings0[mResults] > strings1[mResults]
                            }
                            7 -> {
                                doSort = strings0[mResults] > strings1[mResults]
                            }
                        }
                    }
                    if(doSort)
                    {
                        // Swaps the adjacent pair; strings0 still holds the former left row.
                        itemList[pos0] = itemList[pos1]
                        itemList[pos1] = strings0
                        swap = true
                    }
                }
            }
        } catch (e: Exception) {
            xLog.e("BoincResults:sort:$e")
        }
    }

    /**
     * Rewrites the raw values in each row in place as display text, at the column indexes
     * processResults last stored. A value that fails to parse within a step falls back to 0; an
     * exception outside those steps stops formatting for the remaining rows.
     */
    private fun format(resultsTableItems: ResultsTableItems)
    {
        try {
            for(strings in resultsTableItems.mItemList)
            {
                var elapsedTimeLong: Long
                try {
                    elapsedTimeLong = strings[mOrderElapsed].toLong()
                } catch (e: Exception){
                    elapsedTimeLong = 0
                }
                strings[mOrderElapsed] = getFormattedTimeInterval(elapsedTimeLong)
                var deadLineLong: Long
                val deadlineStr = strings[mOrderDeadline]
                // Only the whole-second part before the dot is parsed, and unparsable text becomes
                // 0.
                val deadlineStrDot = deadlineStr.substringBefore(".")
                try {
                    deadLineLong = deadlineStrDot.toLong()
                } catch (e: Exception){
                    deadLineLong = 0
                }
                //2779394.347733
                strings[mOrderDeadline] = getFormattedTimeDiff(deadLineLong)
                var leftLong: Long;
                try {
                    leftLong = strings[mOrderLeft].toLong()
                } catch (e: Exception){
                    leftLong = 0
                }
                strings[mOrderLeft] = getFormattedTimeInterval(leftLong)
                // Progress "0", which is set for tasks with no active task, is shown blank.
                if(strings[mOrderProgress] == "0"){
                    strings[mOrderProgress] = ""
                }
            }
        } catch (e:Exception){
            xLog.e("BoincResults:format:$e")
        }
    }

    /**
     * Maps a five-character status code to a label. The full code is checked first for the two
     * running cases; then the code without its edf flag is checked, and a match there replaces the
     * result. With no match, the running label stays, or else the raw code itself is returned, so
     * "00133" returns "00133".
     */
    private fun getStatus(state:String):String
    {
        var statusStr = state
        when (statusStr) {
            "00122" -> statusStr = "Running"
            "10122" -> statusStr = "Running HP"
        }
        // For example "01012" drops to "1012" and gives "Suspended Usr"; "00122" drops to "0122",
        // which is not listed, so "Running" stays.
        statusStr = when (state.drop(1)) {
            "0002" -> "Ready start"
            "0003" -> "Computation"
            "0922" -> "Battery"
            "1922" -> "Suspended Bat"
            "0022" -> "Suspended"
            "1812" -> "Suspended Usr"
            "1012" -> "Suspended Usr"
            "0004" -> "Uploading"
            "0005" -> "Ready report"
            "0012" -> "Waiting run"
            "0912" -> "Waiting run"
            else -> statusStr
        }
        return statusStr
    }

    /**
     * Fills mResultsArray and mActiveResultsArray afresh. Values are set at end tags from the
     * latest text event, while empty-tag flags such as suspended_via_gui set 1 or true on sight. A
     * result is stored only at its closing tag, so a result cut off by a parse error is dropped
     * while earlier ones stay. Exceptions are logged and leave the lists as far as they were
     * filled.
     */
    private fun parse(xmlIn: String) {
        val xmlBoinc = XmlBoinc()
        val xmlStr = xmlBoinc.validXml(xmlIn)
        mResultsArray = ArrayList()
        mActiveResultsArray = ArrayList()
        lateinit var projectItem: ResultItem
        lateinit var activeProjectItem: ActiveResultItem
        // True from an active_task start tag to the end of the enclosing result; it becomes the
        // active record's valid flag.
        var activeTask = false
        // True while inside a result element; matching tags outside one are ignored.
        var done = false
        try {
            mbValidResults = false
            val xmlFactoryObject = XmlPullParserFactory.newInstance()
            xmlFactoryObject.isNamespaceAware = true
            val parser = xmlFactoryObject.newPullParser()
            parser.setInput(StringReader(xmlStr))
            var event = parser.eventType
            loop@ while (event != XmlPullParser.END_DOCUMENT) {
                val tag = parser.name
                when (event) {
                    XmlPullParser.START_TAG ->
                        when (tag.decapitalize()) {
                            "results" -> mbValidResults = true
                            "result" -> {
                                done = true
                                projectItem = ResultItem()
                                activeProjectItem = ActiveResultItem()
                            }
                            "active_task" -> {
                                activeTask = true
                            }
                        }
                    XmlPullParser.END_TAG -> {
                        // An end tag before any results start tag stops parsing and leaves both
                        // lists empty.
                        if(!mbValidResults) break@loop
                        if(done) {
                            when (tag.decapitalize()) {
                                "result" -> {
                                    // Both records are added together, which keeps the lists
                                    // parallel, and the flags reset for the next result.
                                    mResultsArray.add(projectItem); activeProjectItem.valid = activeTask; mActiveResultsArray.add(activeProjectItem)
                                    done = false; activeTask = false
                                }
                                "name" -> projectItem.name = text
                                "report_deadline" -> projectItem.reportDeadline = text
                                "state" -> projectItem.state = text
                                "suspended_via_gui" -> projectItem.suspended = 1
                                "edf_scheduled" -> projectItem.priority = 1
                                "exit_status" -> projectItem.exitStatus = text
                                "version_num" -> projectItem.versionNum = text
                                "wu_name" -> projectItem.wuName = text
                                "platform" -> projectItem.platform = text
                                "received_time" -> projectItem.receivedTime = text
                                "final_cpu_time" -> projectItem.finalCpuTime = text
                                "final_elapsed_time" -> projectItem.finalElapsedTime = text
                                "project_url" -> projectItem.projectUrl = text
                                "estimated_cpu_time_remaining" -> projectItem.estimatedTimeRemaining = text
                                "project_suspended_via_gui" -> projectItem.projectSuspended = true
                            }
                        }
                        if(activeTask) {
                            when (tag.decapitalize()) {
                                "active_task" -> { }
                                "bytes_received" -> activeProjectItem.bytesReceived = text
                                "pid" -> activeProjectItem.pid = text
                                "app_version_num" -> activeProjectItem.appVersionNum = text
                                "slot" -> activeProjectItem.slot= text
                                "scheduler_state" -> activeProjectItem.schedulerState = text
                                "checkpoint_cpu_time" -> activeProjectItem.checkpointCpuTime = text
                                "current_cpu_time" -> activeProjectItem.currentCpuTime = text
                                "fraction_done" -> activeProjectItem.fractionDone = text
                                "elapsed_time" -> activeProjectItem.elapsedTime = text
                                "active_task_state" -> activeProjectItem.activeTaskState = text
                                "bytes_sent" -> activeProjectItem.bytesSent = text
                                "working_set_size" -> activeProjectItem.workingSetSize = text
                                "swap_size" -> activeProjectItem.swapSize = text
                                "working_set_size_smoothed" -> activeProjectItem.workingSetSizeSmoothed = text
                                "progress_rate" -> activeProjectItem.progressRate = text
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        text = parser.text;
                    }
                }
                event = parser.next()
            }
        } catch (e: Exception){
            xLog.v("BoincResults:parse:$e")
        }
    }
}
