package com.draroren.librarian.logging

/**
 * Platform-agnostic crash reporting interface.
 * Provides structured logging and exception recording for crash analytics.
 */
interface CrashReporter {
    /**
     * Log a breadcrumb message.
     * These appear in crash reports to help trace user actions leading up to a crash.
     *
     * @param message The log message
     */
    fun log(message: String)

    /**
     * Record a non-fatal exception for monitoring.
     * Use for recoverable errors that are important to track.
     */
    fun recordException(throwable: Throwable)

    /**
     * Set a custom key-value pair for crash context.
     * Useful for tracking user state, feature flags, etc.
     */
    fun setCustomKey(key: String, value: String)

    /**
     * Set a custom key-value pair (boolean).
     */
    fun setCustomKey(key: String, value: Boolean)

    /**
     * Set a custom key-value pair (integer).
     */
    fun setCustomKey(key: String, value: Int)

    /**
     * Set a custom key-value pair (long).
     */
    fun setCustomKey(key: String, value: Long)

    /**
     * Set a custom key-value pair (double).
     */
    fun setCustomKey(key: String, value: Double)

    /**
     * Set the user identifier for crash correlation.
     * Use anonymous IDs only - never PII.
     */
    fun setUserId(userId: String)
}
