/*
 * Forwards each Napier log call into AppLogCollector, mapping Napier's levels one for one onto the
 * app's own LogLevel.
 */
package com.draroren.librarian.domain.debug

import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel as NapierLevel

/** Napier antilog that copies every log line into [AppLogCollector]. */
class NapierLogInterceptor : Antilog() {
    override fun performLog(priority: NapierLevel, tag: String?, throwable: Throwable?, message: String?) {
        val level = when (priority) {
            NapierLevel.VERBOSE -> LogLevel.VERBOSE
            NapierLevel.DEBUG -> LogLevel.DEBUG
            NapierLevel.INFO -> LogLevel.INFO
            NapierLevel.WARNING -> LogLevel.WARNING
            NapierLevel.ERROR -> LogLevel.ERROR
            NapierLevel.ASSERT -> LogLevel.ASSERT
        }
        // Napier may pass a null tag or message; both become empty strings. The throwable is
        // passed on unchanged.
        AppLogCollector.log(level, tag ?: "", message ?: "", throwable)
    }
}
