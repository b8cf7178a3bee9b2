/*
 * Formats dates with two shared SimpleDateFormat instances: one gives the default time zone's
 * abbreviation, the other a day-first timestamp with milliseconds and zone for log lines.
 */
package com.caltalor.utilities

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object DateUtils {
    private val TIME_ZONE_FORMAT = SimpleDateFormat("z")
    private val LOGGER_FORMAT = SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS z")

    fun getCurrentTimeZone(): String {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        TIME_ZONE_FORMAT.timeZone = cal.timeZone
        return TIME_ZONE_FORMAT.format(cal.time)
    }

    fun convertToLoggerFormattedString(date: Date): String {
        return LOGGER_FORMAT.format(date)
    }
}
