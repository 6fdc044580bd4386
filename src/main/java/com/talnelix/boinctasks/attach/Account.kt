/*
 * Defines BOINC_ERROR_IN_PROGRESS as the error code -204.
 */
package com.talnelix.boinctasks.attach

const val BOINC_ERROR_IN_PROGRESS = -204
