@file:JvmName("ProjectsCombinedKt")

package com.talnelix.boinctasks.boinc.projects

/**
 * Single shared instance for collecting project rows.
 */
var gProjectsCombined = ProjectsCombined()
