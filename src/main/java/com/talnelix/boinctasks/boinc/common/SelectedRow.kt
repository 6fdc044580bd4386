/*
 * Keeps a list of selected rows, each identified by three strings. After each table refresh it
 * runs a mark-and-sweep: removeFoundFlag, then isFound for every row still shown, then
 * removeNotFound. Lookups are linear searches over the list.
 */
package com.talnelix.boinctasks.boinc.common

/**
 * The selected rows of one table, keyed by (first key, project, computer). A table refresh clears
 * the found flags, marks each row it still shows, and drops the selections it no longer shows.
 */
class SelectedRow {
    private val mSelected = ArrayList<SelectedRowItem>()

    private fun find(follow: String, project: String, computer: String): SelectedRowItem? {
        return mSelected.firstOrNull { it.follow == follow && it.project == project && it.computer == computer }
    }

    fun isSelected(follow: String, project: String, computer: String): Boolean {
        return find(follow, project, computer) != null
    }

    fun add(follow: String, project: String, computer: String) {
        // Adding a key that is already there does nothing, so the list never holds duplicates.
        if (!isSelected(follow, project, computer)) mSelected.add(SelectedRowItem(follow, project, computer))
    }

    fun remove(follow: String, project: String, computer: String) {
        mSelected.removeAll { it.follow == follow && it.project == project && it.computer == computer }
    }

    fun removeFoundFlag() {
        for (item in mSelected) item.found = false
    }

    /**
     * Sets the flag on the matching item and returns nothing. A key with no match is ignored.
     */
    fun isFound(follow: String, project: String, computer: String) {
        find(follow, project, computer)?.found = true
    }

    fun removeNotFound() {
        mSelected.removeAll { !it.found }
    }

    fun size(): Int {
        return mSelected.size
    }

    /**
     * Returns a copy, so callers can iterate over it while selections change.
     */
    fun list(): ArrayList<SelectedRowItem> {
        return ArrayList(mSelected)
    }
}

/**
 * follow is the first key: the task name for tasks, the message number for messages, "" else.
 */
class SelectedRowItem(val follow: String, val project: String, val computer: String) {
    /**
     * Starts as true, so a row selected between removeFoundFlag and removeNotFound survives the
     * sweep.
     */
    var found = true
}
