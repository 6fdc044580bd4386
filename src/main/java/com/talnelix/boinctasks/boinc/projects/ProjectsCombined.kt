/*
 * Gathers project rows from several add calls into one list and hands them to the project table.
 * first starts an empty list, add appends rows and ignores null, and finish passes the rows to
 * theApp.mProjectTable and updates the header with state. first must run before add or finish.
 */
package com.talnelix.boinctasks.boinc.projects

import com.talnelix.boinctasks.boinc.header.HeaderTable
import com.talnelix.boinctasks.theApp

var gProjectsCombined = ProjectsCombined()

class ProjectsCombined {
    private lateinit var mProjectItemsCombined: ProjectsTableItems

    fun first(){
        mProjectItemsCombined = ProjectsTableItems()
    }

    fun add(items : ProjectsTableItems?){
        if (items == null)
            return
        for (projectItem in items.mItemList) {
            mProjectItemsCombined.add(projectItem)
        }
    }

    fun finish(state:Int){
        theApp.mProjectTable?.addAll(mProjectItemsCombined)
        val headerTable: HeaderTable? = theApp.mHeaderTable
        headerTable?.setHeader(state)
    }
}
