/*
 * Holds singleton composable lambdas for the listening-calendar screen: a back-arrow icon, a close
 * label, and preview-style content for the hourly dialog, the hourly chart and the month grid.
 * Each value is built once by composableLambdaInstance, so composition reuses the same object.
 * Each wrapper gets a fixed integer key and false for its tracked flag, and is then cast to a
 * plain function type. The values share no state. The sample data is written so that hour buckets,
 * durations and periods agree with one another.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.util.stringResource

/**
 * The casts from composableLambdaInstance results to bare function types are unchecked, and this
 * suppresses those warnings for the whole object.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsListeningCalendarScreenKt {
    internal val `lambda$-195054748`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -195054748,
            false,
            @Composable {
                // The description comes from the string resource lookup, and tinting with
                // onPrimary keeps the arrow readable on a primary-coloured surface.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource("listening_calendar_back_cd"),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            },
        ) as (Composer, Int) -> Unit

    /**
     * The RowScope parameter is ignored, so this only fits slots whose content lambda takes a
     * RowScope receiver.
     */
    internal val `lambda$1297402263`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            1297402263,
            false,
            @Composable { _: RowScope ->
                Text(stringResource("listening_calendar_close"))
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$303812131`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            303812131,
            false,
            @Composable {
                // The selected date is a plain string, and the dialog gets it as is.
                val selectedDate = "2026-09-12"
                // Values are milliseconds per hour key: 3_600_000 is one hour and 1_800_000 is
                // half an hour, giving 2.5 hours in all.
                val sessionMillisByHour = mapOf(13 to 3_600_000L, 14 to 3_600_000L, 20 to 1_800_000L)
                // Each book's milliseconds match its periods: 13f to 15f spans 2 hours (2 ×
                // 3_600_000), and 20f to 20.5f spans 0.5 hours (1_800_000). These also match the
                // hourly map's 13, 14 and 20 entries.
                val bookTotals =
                    listOf(
                        CalendarDayBookTotal(
                            displayTitle = "Save State Hero 3: An Example of a Long Audiobook Title",
                            milliseconds = 2 * 3_600_000L,
                            periods = listOf(CalendarListeningPeriod(13f, 15f)),
                        ),
                        CalendarDayBookTotal(
                            displayTitle = "Blightfall",
                            milliseconds = 1_800_000L,
                            periods = listOf(CalendarListeningPeriod(20f, 20.5f)),
                        ),
                    )
                // AppSettings() uses its default values, and the dismiss callback does nothing.
                HourlyListeningDialog(
                    selectedDate = selectedDate,
                    sessionMillisByHour = sessionMillisByHour,
                    dayTotals = bookTotals,
                    settings = AppSettings(),
                    onDismiss = {},
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$-456661523`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -456661523,
            false,
            @Composable {
                // One half-hour bucket at 8 plus two full hours at 13 and 14, for 2.5 hours.
                val sessionMillisByHour =
                    mapOf(
                        8 to 1_800_000L,
                        13 to 3_600_000L,
                        14 to 3_600_000L,
                    )

                // Only the hourly map is passed, so every other parameter keeps its default.
                HourlyListeningChart(sessionMillisByHour = sessionMillisByHour)
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$582120233`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            582120233,
            false,
            @Composable {
                val sessionMillisByHour =
                    mapOf(
                        8 to 1_800_000L,
                        13 to 3_600_000L,
                        14 to 3_600_000L,
                    )

                // This uses the same hourly data as the previous chart but adds one period, 13f to
                // 15f, covering the 13 and 14 buckets. Placed next to it, the two show the chart
                // with and without periods.
                HourlyListeningChart(
                    sessionMillisByHour = sessionMillisByHour,
                    periods = listOf(CalendarListeningPeriod(13f, 15f)),
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$-653075814`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -653075814,
            false,
            @Composable {
                // The month is built from a year and a month number.
                val month = CalendarMonth(2026, 9)
                // The same day list is used in the streak variant below, so the two month views
                // differ only in their streak arguments.
                val monthListening = previewMonthListening(2, 3, 4, 10, 15, 16, 17, 18, 19)
                // Streaks are turned off with an empty list, no date is selected, and clicks do
                // nothing.
                ListeningCalendarMonth(
                    month = month,
                    monthListening = monthListening,
                    showStreaks = false,
                    streaks = emptyList(),
                    selectedDate = null,
                    onDateClick = {},
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$-381408666`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -381408666,
            false,
            @Composable {
                val month = CalendarMonth(2026, 9)
                val monthListening = previewMonthListening(2, 3, 4, 10, 15, 16, 17, 18, 19)
                // The ranges run from day 2 to day 4 and from day 15 to day 19, matching runs in
                // the day list above. Day 10 falls outside both.
                ListeningCalendarMonth(
                    month = month,
                    monthListening = monthListening,
                    showStreaks = true,
                    streaks =
                        listOf(
                            StreakRange(
                                start = "2026-09-02",
                                end = "2026-09-04",
                            ),
                            StreakRange(
                                start = "2026-09-15",
                                end = "2026-09-19",
                            ),
                        ),
                    selectedDate = null,
                    true,
                    onDateClick = {},
                )
            },
        ) as (Composer, Int) -> Unit
}
