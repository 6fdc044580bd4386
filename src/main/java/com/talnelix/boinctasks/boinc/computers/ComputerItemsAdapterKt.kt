package com.talnelix.boinctasks.boinc.computers

import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Selection shared by ComputerItemsAdapter and ComputerTable, kept across table refreshes.
 */
var gComputerSelected = SelectedRow()
