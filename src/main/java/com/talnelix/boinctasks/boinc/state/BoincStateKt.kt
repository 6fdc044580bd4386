package com.talnelix.boinctasks.boinc.state

/**
 * Shown in place of an app name until a refreshed state can resolve it.
 */
const val UPDATING_TXT = "Updating.."
