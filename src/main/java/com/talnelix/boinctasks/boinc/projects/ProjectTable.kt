/*
 * Owns the project RecyclerView. first wires a ProjectsTableItems list to a ProjectItemsAdapter
 * and a LinearLayoutManager, and addAll later refills that same list and refreshes the view. first
 * must run before addAll, because addAll uses the lateinit fields; if it has not run, the
 * exception is caught and logged.
 */
package com.talnelix.boinctasks.boinc.projects

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.MainActivity
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.helper.xLog

class ProjectTable {
    private lateinit var mProjectItems: ProjectsTableItems
    private lateinit var mProjectItemsAdapter: ProjectItemsAdapter
    private lateinit var mRvProjects: RecyclerView

    fun first(theApp: MainActivity, rvProjects: RecyclerView){
        mRvProjects = rvProjects
        try {
            mRvProjects.alpha = 1f
            mProjectItems = ProjectsTableItems()
            mProjectItemsAdapter = ProjectItemsAdapter(mProjectItems.mItemList)
            mRvProjects.adapter = mProjectItemsAdapter
            mRvProjects.layoutManager = LinearLayoutManager(theApp as Context)
        }catch (e:Exception) {
            xLog.e("ProjectTable:first:$e")
        }
    }

    /**
     * Copies rows into the list the adapter already holds rather than replacing it, since the
     * adapter keeps that reference. gProjectSelected's found flags are cleared, then each incoming
     * row's project and computer are passed to isFound, then removeNotFound runs, all before the
     * view is redrawn.
     */
    fun addAll(items: ProjectsTableItems) {
        try {
            val order = gOrder!!.mOrderProjects.order
            val orderProject = order[0]
            val orderComputer = order[7]
            gProjectSelected.removeFoundFlag()
            mProjectItems.mItemList.clear()
            for (project in items.mItemList) {
                mProjectItems.mItemList.add(project)
                gProjectSelected.isFound("",project[orderProject], project[orderComputer])
            }
            gProjectSelected.removeNotFound()
            mProjectItemsAdapter.notifyDataSetChanged()
        }catch (e:Exception) {
            xLog.e("ProjectTable:addAll:$e")
        }
    }
}
