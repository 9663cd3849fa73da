/*
 * Wraps java.util date handling for the app: formatting and parsing go through SimpleDateFormat
 * fixed to a Spanish (Mexico) locale. Every read of the current date, year, month or day builds a
 * fresh Calendar, so it reflects the moment of the call. Callers reach it through the single
 * shared instance because the constructor is private.
 */
package com.ralvovex.rcomovil.tools

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class DateUtils private constructor() {

    companion object {

        /**
         * Default look-back window for isDateInTimeInterval: 12 hours, which is 43,200,000 ms.
         */
        private var DEFAULT_TIME_INTERVAL: Long = TimeUnit.HOURS.toMillis(12)

        const val DATE_PATTERN_API = "dd/MM/yyyy"

        const val DATE_PATTERN_JSON = "yyyy-MM-dd"

        const val DATE_HOUR_PATTERN_JSON = "yyyy-MM-dd HH:mm:ss"

        const val DATE_PATTERN = "E dd MMMM yyyy HH:mma"

        const val DATE_SHORT_PATTERN = "dd MMM HH:mm"

        @JvmField
        val instance = DateUtils()

        fun getInstance() = instance

        private const val MOTH_PATTERN = "MMMM"

        private const val DEFAULT_COUNTRY = "MX"

        private const val DEFAULT_LANGUAGE = "es"

    }

    /**
     * Returns a new Calendar on every access, so nothing is shared between calls.
     */
    private val calendar: Calendar get() = Calendar.getInstance()

    private val defaultLocale = Locale(DEFAULT_LANGUAGE, DEFAULT_COUNTRY)

    /**
     * Built from the current year and month with the last valid day of this month at 00:00, for
     * example 30 in April or 29 in a leap-year February.
     */
    fun getActualMaxDate(): Date =
        GregorianCalendar(CURRENT_YEAR, CURRENT_MOTH, calendar.getActualMaximum(Calendar.DATE)).time

    fun getActualMinDate(): Date =
        GregorianCalendar(CURRENT_YEAR, CURRENT_MOTH, 1).time

    val currentDate: Date
        get() = calendar.time

    fun getCurrentMothName(): String {
            val mySdf = SimpleDateFormat(MOTH_PATTERN, defaultLocale)
            return mySdf.format(currentDate)
        }

    fun getYear(date: Date): Int {
        return getCalendarField(date, Calendar.YEAR)
    }

    fun getMoth(date: Date): Int {
        // Month comes back zero-based as in Calendar, so a date in March gives 2.
        return getCalendarField(date, Calendar.MONTH)
    }

    fun getDay(date: Date): Int {
        return getCalendarField(date, Calendar.DAY_OF_MONTH)
    }

    private fun getCalendarField(date: Date, field: Int): Int {
        val currentCalendar = GregorianCalendar(defaultLocale)
        currentCalendar.time = date
        return currentCalendar.get(field)
    }

    val CURRENT_YEAR: Int
        get() = calendar.get(Calendar.YEAR)

    val CURRENT_MOTH: Int
        get() = calendar.get(Calendar.MONTH)

    val CURRENT_DAY: Int
        get() = calendar.get(Calendar.DAY_OF_MONTH)

    fun stringToDate(date: String, pattern: String = DATE_PATTERN_API): Date {
        return try {
            val sdf = SimpleDateFormat(pattern, defaultLocale)
            sdf.parse(date)!!
        } catch (e: ParseException) {
            // An unparseable string does not throw; it is logged and the current moment is
            // returned, so callers cannot tell a failed parse from today.
            Log.e(javaClass.simpleName, "Error al formatear la fecha: $date", e)
            currentDate
        }
    }

    fun formatDate(pattern: String, date: Date): String {
        val mySdf = SimpleDateFormat(pattern, defaultLocale)
        return mySdf.format(date)
    }

    fun currentDate(pattern: String): String {
        val mySdf = SimpleDateFormat(pattern, defaultLocale)
        return mySdf.format(currentDate)
    }

    fun isDateInTimeInterval(compareDate: Date, interval: Long = DEFAULT_TIME_INTERVAL): Boolean {
        val date = currentDate
        // True when compareDate is no older than interval before now, including future dates; with
        // the 12-hour default at 20:00, 09:00 the same day passes and 07:00 does not.
        return compareDate.time >= date.time - interval
    }

}
