/*
 * Turns a BOINC project status XML reply into table rows for one computer. parse fills
 * mProjectsArray with ProjectItem entries. processProjects then reads the column order from GOrder
 * and writes each project's fields into an eight-slot row. After that, sort reorders the rows by
 * the chosen column and direction, and format rewrites the four credit columns with suffixes.
 * getProjectUrl reads the list left by the latest parse, so processProjects must run before it.
 */
package com.talnelix.boinctasks.boinc.projects

import com.talnelix.boinctasks.boinc.common.gTableSorting as GTableSorting
import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.boinc.header.gOrder as GOrder
import com.talnelix.boinctasks.helper.NumberConversion
import com.talnelix.boinctasks.helper.xLog

import java.io.StringReader
import java.util.ArrayList

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Status labels placed in the status column; when both apply they are joined by a comma.
 */
const val PROJECT_STATUS_SUSPENDED = "Suspended"
const val PROJECT_STATUS_NO_NEW_WORK = "No new work"

class BoincProjects {

    /**
     * Column indices of each field within a row, copied from the GOrder order items by
     * processProjects; all are 0 until then.
     */
    var mOrderComputer = 0
    private var mOrderProject = 0
    private var mOrderTeam = 0
    private var mOrderCredits = 0
    private var mOrderCreditsAvg = 0
    private var mOrderCreditsHost = 0
    private var mOrderCreditsHostAvg = 0
    private var mOrderStatusStatus = 0

    /**
     * Set only by parse, and only when a projects start tag is seen.
     */
    private var mbValidProjects = false
    /**
     * Read before any parse, this throws UninitializedPropertyAccessException; parse assigns a new
     * list before its try, so a failed parse leaves it empty or partly filled.
     */
    private lateinit var mProjectsArray:ArrayList<ProjectItem>
    /**
     * Most recent TEXT event content, kept across events, so an element with no text of its own
     * gets whatever text came before it.
     */
    private var text = ""

    fun valid(): Boolean {
        return mbValidProjects
    }

    /**
     * Matches names case-sensitively and returns the first match, or an empty string when none
     * matches.
     */
    fun getProjectUrl(project: String):String
    {
        mProjectsArray.forEach {
            if (it.projectName.equals(project,false)) {
                return it.projectUrl
            }
        }
        return ""
    }

    /**
     * Any exception while parsing or building rows is logged, and the rows built so far are still
     * sorted, formatted and returned.
     */
    fun processProjects(projects: String, computer:String) :ProjectsTableItems
    {
        val projectsTableItems = ProjectsTableItems()
        try {
            parse(projects)
            val projectsCount = mProjectsArray.size
            val orderItems = GOrder!!.mOrderProjects.order
            // Indices outside 0..7 throw when used below and end the row loop; a duplicate index
            // lets the later assignment overwrite the earlier one.
            mOrderProject = orderItems[0]
            mOrderTeam = orderItems[1]
            mOrderCredits = orderItems[2]
            mOrderCreditsAvg = orderItems[3]
            mOrderCreditsHost = orderItems[4]
            mOrderCreditsHostAvg = orderItems[5]
            mOrderStatusStatus = orderItems[6]
            mOrderComputer = orderItems[7];

            for (i in 0 until  projectsCount) {
                // Example: suspended with no new work gives "Suspended,No new work"; neither flag
                // gives an empty status.
                var status = ""
                // Reading a ProjectItem string field the reply never set throws here, which stops
                // the loop at this project.
                val projectItem = mProjectsArray[i]
                if (projectItem.suspended) {
                    status = "$status$PROJECT_STATUS_SUSPENDED"
                }
                if (projectItem.noNewWork) {
                    if (status.isNotEmpty()){
                        status += ","
                    }
                    status += PROJECT_STATUS_NO_NEW_WORK
                }
                // Any slot not named by the eight indices keeps "10".
                val result = Array(8) {""}
                for (j in 0 until 8) {
                    result[j] = "10";
                }

                result[mOrderProject] = projectItem.projectName
                result[mOrderTeam] = projectItem.teamName
                result[mOrderCredits] = projectItem.userTotalCredit
                result[mOrderCreditsAvg] = projectItem.userAvgCredit
                result[mOrderCreditsHost] = projectItem.hostTotalCredit
                result[mOrderCreditsHostAvg] = projectItem.hostAvgCredit
                result[mOrderStatusStatus] = status
                result[mOrderComputer] = computer
                projectsTableItems.add(result)
            }
        }catch (e:Exception) {
            xLog.e("BoincProjects:processResults:$e")
        }
        sort(projectsTableItems)
        format(projectsTableItems)
        return projectsTableItems
    }

    /**
     * Bubble sort: sweeps adjacent pairs until a sweep makes no swap. The key column is
     * GTableSorting.mProjects, and orderArray picks a string or float comparison for it. With
     * mProjectDirection true, a pair swaps when a < b, giving descending order; with false, the
     * order is ascending. Example with floats and direction true: "5","20" swaps to "20","5". Runs
     * before format, so the credit columns are still raw numbers. A non-numeric one throws and
     * leaves the list partly sorted. An empty list gives end = -1 and no sweep.
     */
    private fun sort(projectsTableItems: ProjectsTableItems)
    {
        val list = projectsTableItems.mItemList
        val end = list.size - 1
        var switched = true

        try {
            val orderArray = GOrder!!.mOrderProjects.mOrderArrayProjects;
            while (switched) {
                switched = false

                for (i in 0 until end) {
                    val a = list[i]
                    val b = list[i+1]

                    // Order 0, 1 and 6 compare as strings and 2-5 as floats. Any other value never
                    // swaps.
                    val indexing = orderArray[GTableSorting.mProjects].order
                    var swop = false
                    val id = GTableSorting.mProjects
                    if (GTableSorting.mProjectDirection) {
                        when (indexing) {
                            0,1 -> {
                                swop = (a[id].compareTo(b[id])<0);
                            }
                            2,3,4,5 -> {
                                swop = (a[id].toFloat()<b[id].toFloat())
                            }
                            6 -> {
                                swop = (a[id].compareTo(b[id])<0);
                            }
                        }
                    } else {
                        when (indexing) {
                            0,1 -> {
                                swop = (a[id].compareTo(b[id])>0);
                            }
                            2,3,4,5 -> {
                                swop = (a[id].toFloat()>b[id].toFloat())
                            }
                            6 -> {
                                swop = (a[id].compareTo(b[id])>0);
                            }
                        }
                    }
                    if (swop) {
                        switched = true
                        list[i] = b
                        list[i + 1] = a
                    }
                }
            }
        } catch (e:Exception){
            xLog.e("BoincResults:sort:$e")
        }
    }

    private fun format(projectsTableItems: ProjectsTableItems) {
        try {
            val list: ArrayList<Array<String>> = projectsTableItems.mItemList
            // Each credit cell that fails to parse becomes 0.0 before withSuffix rewrites it in
            // place.
            val decimalFormat = NumberConversion()
            for (item in list) {
                var value: Double
                try {
                    value = item[mOrderCredits].toDouble()
                } catch (e: Exception) {
                    value = 0.0
                }
                item[mOrderCredits] = decimalFormat.withSuffix(value)

                try {
                    value = item[mOrderCreditsAvg].toDouble()
                } catch (e: Exception) {
                    value = 0.0
                }
                item[mOrderCreditsAvg] = decimalFormat.withSuffix(value)

                try {
                    value = item[mOrderCreditsHost].toDouble()
                } catch (e: Exception) {
                    value = 0.0
                }
                item[mOrderCreditsHost] = decimalFormat.withSuffix(value)

                try {
                    value = item[mOrderCreditsHostAvg].toDouble()
                } catch (e: Exception) {
                    value = 0.0
                }
                item[mOrderCreditsHostAvg] = decimalFormat.withSuffix(value)
            }
        } catch (e: Exception) {
            xLog.e("BoincProjects:format:$e")
        }
    }

    /**
     * Pull-parses the reply and fills each project's fields on their end tags from the last text
     * seen. A project start tag creates a fresh entry, which is added on the matching end tag.
     * Inside rsc_backoff_time, a name element sets the type that the following value element is
     * stored under.
     */
    private fun parse(xmlIn:String) {
        val xml =  XmlBoinc().validXml(xmlIn)

        lateinit var entry: ProjectItem
        var add = false // true while inside a <project> element
        mProjectsArray = ArrayList()
        var backOffType = ""
        var cpuBackOffTime = ""
        var gpuBackOffTime = ""
        var readBackOffTime = false // true while inside a <rsc_backoff_time> element
        try {
            // Reset on each call, so a reply without a projects element leaves valid() false.
            mbValidProjects = false
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(StringReader(xml))
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // decapitalize lowers only the first character, so "Project" matches but
                        // "PROJECT" does not.
                        when(tagName.decapitalize()){
                            "projects"-> {
                                mbValidProjects = true
                            }
                            "rsc_backoff_time" -> {
                                readBackOffTime = true
                            }
                            "project" -> {
                                entry = ProjectItem()
                                add = true
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        text = xpp.text
                    }
                    XmlPullParser.END_TAG -> {
                        // Any end tag seen before a projects start tag stops parsing, with the
                        // list left empty.
                        if (!mbValidProjects) {
                            return
                        }
                        // Fields and backoff values are read only inside a project element.
                        if (add) {
                            when (tagName.decapitalize()) {
                                "project_name" -> {
                                    entry.projectName = text
                                }
                                "team_name" -> {
                                    entry.teamName = text
                                }
                                "user_total_credit" -> {
                                    entry.userTotalCredit = text
                                }
                                "user_expavg_credit" -> {
                                    entry.userAvgCredit = text
                                }
                                "host_total_credit" -> {
                                    entry.hostTotalCredit = text
                                }
                                "host_expavg_credit" -> {
                                    entry.hostAvgCredit = text
                                }
                                "master_url" -> {
                                    entry.projectUrl = text
                                }
                                "suspended_via_gui" -> {
                                    // Presence of the tag alone sets the flag; its text is
                                    // ignored.
                                    entry.suspended = true
                                }
                                "dont_request_more_work" -> {
                                    entry.noNewWork = true
                                }
                                "project" -> {
                                    // Backoff values are handed to this entry and cleared so the
                                    // next project starts empty; a project without them gets empty
                                    // strings.
                                    entry.cpuBackoffTime = cpuBackOffTime
                                    entry.gpuBackoffTime = gpuBackOffTime
                                    cpuBackOffTime = ""
                                    gpuBackOffTime = ""
                                    add = false
                                    readBackOffTime = false
                                    mProjectsArray.add(entry)
                                }
                            }
                            // This check comes after the project end case, which already cleared
                            // readBackOffTime for that tag.
                            if (readBackOffTime) {
                                when (tagName.decapitalize()) {
                                    "name" -> {
                                        backOffType = text
                                    }
                                    "value" -> {
                                        // Compared case-sensitively; other resource names store
                                        // nothing.
                                        if (backOffType == "CPU") {
                                            cpuBackOffTime = text
                                        }
                                        if (backOffType == "GPU") {
                                            gpuBackOffTime = text
                                        }
                                    }
                                    "rsc_backoff_time" -> {
                                        readBackOffTime = false
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = xpp.next()
            }
        } catch (e: Exception) {
            // Logged at verbose level; projects added before the failure stay in the list.
            xLog.v("BoincResults:parse:$e")
        }
    }

    /**
     * Fixed request element with a trailing newline; it takes no arguments.
     */
    fun getBoincProjectsString() :String {
        return "<get_project_status/>\n"
    }
}
