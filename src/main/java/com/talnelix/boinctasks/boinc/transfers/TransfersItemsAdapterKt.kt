package com.talnelix.boinctasks.boinc.transfers

import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Selection state shared by the adapter and TransferTable. It outlives any one adapter.
 */
var gTransferSelected = SelectedRow()
