/*
 * Checks that negative seconds are formatted like positive ones, but behind a leading minus.
 */
package com.talnelix.boinctasks.helper

import org.junit.Assert.assertEquals
import org.junit.Test

/** Intervals as the tables show them, a deadline already past included. */
class DateTimeTest {
    @Test
    fun pastIntervalIsShownWithAMinus() {
        // 90061 = 86400 + 3600 + 60 + 1: one day, one hour, one minute and one second.
        assertEquals("1 d,01:01:01", getFormattedTimeInterval(90061))
        assertEquals("-1 d,01:01:01", getFormattedTimeInterval(-90061))
    }
}
