@file:JvmName("ResultsCombinedKt")

package com.talnelix.boinctasks.boinc.results

/**
 * One shared instance collects rows from all connections.
 */
var gResultsCombined: ResultsCombined = ResultsCombined()
