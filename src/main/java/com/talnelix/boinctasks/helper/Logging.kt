/*
 * Log file shared with xLog; null means file logging is off.
 */
package com.talnelix.boinctasks.helper

import java.io.File

var gLoggingFile: File? = null
