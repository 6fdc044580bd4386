/*
 * Formats the current moment or epoch-second timestamps with SimpleDateFormat in the default
 * locale and time zone, and turns second counts into day and clock durations. The file variants
 * use underscores in place of colons and dots so the result fits in a file name. Each call builds
 * a new formatter, so no formatter state is shared between threads.
 */
package com.talnelix.boinctasks.helper

import java.text.SimpleDateFormat
import java.util.Date

fun getTime() : String {
  return getFormattedDate("HH:mm:ss")
}

fun getDate() : String {
  return getFormattedDate("MMMM.dd.yyyy")
}

fun getTimeFile() : String {
    return getFormattedDate("HH_mm_ss")
}

fun getDateFile() : String {
    return getFormattedDate("MMMM_dd_yyyy")
}

fun getDateYear() : String {
    return getFormattedDate("yyyy")
}

private fun getFormattedDate(format:String) : String {
    return SimpleDateFormat(format).format(Date())
}

fun getTime(interval:Long) : String {
    return getFormattedTime(interval,"MMMM/dd/yyyy HH:mm:ss")
}

fun getFormattedTime(interval:Long,format:String) : String {
    // interval is in epoch seconds, while format reads a Number as milliseconds, hence the factor
    // 1000.
    return SimpleDateFormat(format).format(interval*1000)
}

/**
 * Example: 90061 gives "1 d,01:01:01". Days appear only when at least one; hours never exceed 23.
 * A negative interval, such as a deadline already past, gets a leading "-": -3661 gives
 * "-01:01:01".
 */
fun getFormattedTimeInterval(inSeconds: Long): String {
    if (inSeconds < 0) return "-" + getFormattedTimeInterval(-inSeconds)
    var formatted = ""
    val seconds = inSeconds
    try {
        var secs = seconds

        var days = 0L
        var hours: Long
        var minutes = 0L
        // Example 3725: there are no days, one hour leaves 125, two minutes leave 5, giving
        // "01:02:05".
        if (secs >= 86400) {
            days = secs / 86400
            secs -= days * 86400
        }
        hours = 0
        if (secs >= 3600) {
            hours = secs / 3600
            secs -= hours * 3600
        }
        if (secs >= 60) {
            minutes = secs / 60
            secs -= minutes * 60
        }
        if (days > 0) formatted = String.format("%d d,", days)
        val secondsF = secs
        formatted += String.format("%02d:%02d:%02d", hours, minutes, secondsF)
    } catch (e: Exception) {
        xLog.e("getFormattedTimeInterval:$e")
    }
    return formatted
}

fun getFormattedTimeDiff(time: Long): String {
    // time is in epoch seconds; a time already past gives a negative gap, shown with a leading
    // "-".
    val diffSeconds = time - System.currentTimeMillis() / 1000
    return getFormattedTimeInterval(diffSeconds)
}
