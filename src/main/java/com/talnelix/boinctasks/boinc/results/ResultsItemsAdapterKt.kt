@file:JvmName("ResultsItemsAdapterKt")

package com.talnelix.boinctasks.boinc.results

import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Shared by the adapter and the table; it outlives table refreshes.
 */
var gResultsSelected = SelectedRow()
