/*
 * Wall-clock helpers: epoch milliseconds from Clock.System and the ID of the system default time
 * zone.
 */
package com.draroren.librarian.util

import kotlin.time.Clock
import kotlinx.datetime.TimeZone

// Time utilities
object PlatformTime {
    @OptIn(kotlin.time.ExperimentalTime::class)
    fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()

    fun getCurrentTimezone(): String = TimeZone.currentSystemDefault().id
}
