@file:JvmName("ProjectsItemsAdapterKt")

package com.talnelix.boinctasks.boinc.projects

import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Selection state shared by ProjectTable and ProjectItemsAdapter.
 */
var gProjectSelected = SelectedRow()
