@file:JvmName("HeaderItemsAdapterKt")

package com.talnelix.boinctasks.boinc.header

import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Top-level shared selection state. Any code may read it or replace it.
 */
var gMessagesSelected = SelectedRow()
