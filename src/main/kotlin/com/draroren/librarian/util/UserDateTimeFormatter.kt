/*
 * Turns epoch-millisecond timestamps into user-facing date and time text in the system default
 * time zone, following the user's date and time format preferences. The date entry points convert
 * to a LocalDate via localDate, then delegate to the LocalDate overloads, which resolve AUTO
 * through resolvedDateFormat before picking a pattern. AUTO for both date and time is decided by
 * isUsStyleLocale, which reads the platform language tag on every call. The current-year and today
 * checks also read PlatformTime on every call. parseTimestampToEpochMs turns stored timestamp
 * strings into epoch milliseconds for these formatters.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.util

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.TimeFormatPreference
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Shared formatters that honor the DateFormatPreference and TimeFormatPreference
 * from AppSettings. Use these anywhere you're turning a Long epoch-milliseconds
 * timestamp into user-facing text, so the user's preference applies consistently.
 *
 * AUTO resolves via the platform language tag on every call.
 */
object UserDateTimeFormatter {

    /**
     * Indexed by Month.ordinal, with 0 for January; the medium formats keep only the first three
     * letters, so "September" becomes "Sep".
     */
    private val monthNames = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    fun shortDate(epochMs: Long, settings: AppSettings): String {
        val date = localDate(epochMs)
        return shortDate(date, settings)
    }

    fun mediumDate(epochMs: Long, settings: AppSettings): String {
        val date = localDate(epochMs)
        return mediumDate(date, settings)
    }

    fun longDate(epochMs: Long, settings: AppSettings): String {
        val date = localDate(epochMs)
        return longDate(date, settings)
    }

    fun activityDate(epochMs: Long, settings: AppSettings): String {
        val date = localDate(epochMs)
        // "Yesterday" is today's epoch day minus one, for example 19999 when today is 20000, so
        // month and year boundaries need no special handling.
        val today = localDate(PlatformTime.currentTimeMillis())
        return when {
            date == today -> "Today"
            date == LocalDate.fromEpochDays(today.toEpochDays() - 1) -> "Yesterday"
            else -> mediumDate(date, settings)
        }
    }

    /**
     * Twelve-hour output has no leading zero and a lowercase suffix: 00:05 gives "12:05am" and
     * 13:07:09 with seconds gives "1:07:09pm". Twenty-four-hour output pads the hour, as in
     * "09:05".
     */
    fun time(epochMs: Long, settings: AppSettings, includeSeconds: Boolean = false): String {
        val localTime = Instant.fromEpochMilliseconds(epochMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .time
        val minute = localTime.minute.toString().padStart(2, '0')
        val seconds = localTime.second.toString().padStart(2, '0')
        return if (usesTwentyFourHourClock(settings)) {
            "${localTime.hour.toString().padStart(2, '0')}:$minute${if (includeSeconds) ":$seconds" else ""}"
        } else {
            // Hours 0 and 12 both become 0 after % 12 and are shown as 12; am or pm is chosen
            // separately from hour < 12.
            val hour = (localTime.hour % 12).let { if (it == 0) 12 else it }
            "$hour:$minute${if (includeSeconds) ":$seconds" else ""}${if (localTime.hour < 12) "am" else "pm"}"
        }
    }

    fun usesTwentyFourHourClock(settings: AppSettings): Boolean =
        when (settings.timeFormatPreference) {
            TimeFormatPreference.TWENTY_FOUR_HOUR -> true
            TimeFormatPreference.TWELVE_HOUR -> false
            // AUTO gives a 12-hour clock only for US-style language tags.
            TimeFormatPreference.AUTO -> !isUsStyleLocale()
        }

    /**
     * Returns null for null, blank or unparseable input instead of throwing.
     */
    fun parseTimestampToEpochMs(timestampStr: String?): Long? {
        if (timestampStr.isNullOrBlank()) return null
        // For example, 1_700_000_000 counts as seconds and becomes 1_700_000_000_000, while
        // 1_700_000_000_000 is already milliseconds and is returned unchanged.
        timestampStr.toLongOrNull()?.let { value ->
            // Numeric values below 1e11 are treated as epoch seconds, larger ones as epoch ms.
            return if (value < 100_000_000_000L) value * 1000L else value
        }
        // Non-numeric text must be an ISO-8601 instant; any parse failure is caught and gives
        // null.
        return try {
            Instant.parse(timestampStr).toEpochMilliseconds()
        } catch (e: Exception) {
            null
        }
    }

    private fun localDate(epochMs: Long): LocalDate =
        Instant.fromEpochMilliseconds(epochMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date

    /**
     * The slash forms drop the year when it matches the current year, so March 5 is "3/5" or
     * "5/3". In other years the year is appended. YEAR_MONTH_DAY always shows the zero-padded full
     * date.
     */
    private fun shortDate(date: LocalDate, settings: AppSettings): String =
        when (resolvedDateFormat(settings)) {
            DateFormatPreference.MONTH_DAY_YEAR ->
                "${date.month.ordinal + 1}/${date.day}${if (date.year == currentYear()) "" else "/${date.year}"}"
            DateFormatPreference.DAY_MONTH_YEAR ->
                "${date.day}/${date.month.ordinal + 1}${if (date.year == currentYear()) "" else "/${date.year}"}"
            DateFormatPreference.YEAR_MONTH_DAY ->
                "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
            // resolvedDateFormat never returns AUTO, so this branch exists only to keep the when
            // exhaustive.
            DateFormatPreference.AUTO ->
                error("AUTO is resolved before formatting")
        }

    fun mediumDate(date: LocalDate, settings: AppSettings): String =
        when (resolvedDateFormat(settings)) {
            DateFormatPreference.MONTH_DAY_YEAR ->
                "${monthNames[date.month.ordinal].take(3)} ${date.day}${if (date.year == currentYear()) "" else ", ${date.year}"}"
            DateFormatPreference.DAY_MONTH_YEAR ->
                "${date.day} ${monthNames[date.month.ordinal].take(3)}${if (date.year == currentYear()) "" else " ${date.year}"}"
            DateFormatPreference.YEAR_MONTH_DAY ->
                "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
            DateFormatPreference.AUTO ->
                error("AUTO is resolved before formatting")
        }

    fun longDate(date: LocalDate, settings: AppSettings): String =
        when (resolvedDateFormat(settings)) {
            // Only the month-first long form adds an ordinal suffix, as in "March 21st"; the
            // day-first form gives "21 March".
            DateFormatPreference.MONTH_DAY_YEAR ->
                "${monthNames[date.month.ordinal]} ${date.day}${ordinal(date.day)}${if (date.year == currentYear()) "" else ", ${date.year}"}"
            DateFormatPreference.DAY_MONTH_YEAR ->
                "${date.day} ${monthNames[date.month.ordinal]}${if (date.year == currentYear()) "" else " ${date.year}"}"
            DateFormatPreference.YEAR_MONTH_DAY ->
                "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
            DateFormatPreference.AUTO ->
                error("AUTO is resolved before formatting")
        }

    /**
     * An explicit preference wins; AUTO becomes month-day-year for US-style locales and
     * day-month-year otherwise.
     */
    private fun resolvedDateFormat(settings: AppSettings): DateFormatPreference =
        settings.dateFormatPreference.takeIf { it != DateFormatPreference.AUTO }
            ?: if (isUsStyleLocale()) DateFormatPreference.MONTH_DAY_YEAR else DateFormatPreference.DAY_MONTH_YEAR

    private fun isUsStyleLocale(): Boolean {
        val tag = platformLanguageTag().lowercase()
        // After lowercasing, "en-US" and "es_US" match by suffix. "en_US_POSIX" becomes
        // "en_us_posix", which fails both suffix checks but matches the prefix check.
        return tag.endsWith("_us") || tag.endsWith("-us") || tag.startsWith("en_us")
    }

    private fun currentYear(): Int =
        localDate(PlatformTime.currentTimeMillis()).year

    /**
     * The teens are checked first, so 11, 12 and 13 get "th" while 1, 21 and 31 get "st", 22 gets
     * "nd" and 23 gets "rd".
     */
    private fun ordinal(day: Int): String =
        when {
            day % 100 in 11..13 -> "th"
            day % 10 == 1 -> "st"
            day % 10 == 2 -> "nd"
            day % 10 == 3 -> "rd"
            else -> "th"
        }
}
