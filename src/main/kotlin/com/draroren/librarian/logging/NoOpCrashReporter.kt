/*
 * Gives every CrashReporter method an empty body, so breadcrumbs, custom keys and user IDs passed
 * to it are dropped and nothing is stored.
 */
package com.draroren.librarian.logging

/**
 * No-op implementation of [CrashReporter].
 */
object NoOpCrashReporter : CrashReporter {
    override fun log(message: String) {}
    /**
     * Exceptions passed here are discarded, not rethrown or logged.
     */
    override fun recordException(throwable: Throwable) {}
    override fun setCustomKey(key: String, value: String) {}
    override fun setCustomKey(key: String, value: Boolean) {}
    override fun setCustomKey(key: String, value: Int) {}
    override fun setCustomKey(key: String, value: Long) {}
    override fun setCustomKey(key: String, value: Double) {}
    override fun setUserId(userId: String) {}
}
