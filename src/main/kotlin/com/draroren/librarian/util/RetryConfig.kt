package com.draroren.librarian.util

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Configuration for retry mechanism
 */
data class RetryConfig(
    val maxAttempts: Int = 3,
    val initialDelay: Duration = 1.toDuration(DurationUnit.SECONDS),
    val maxDelay: Duration = 10.toDuration(DurationUnit.SECONDS),
    val backoffMultiplier: Double = 2.0,
    val retryOnException: (Exception) -> Boolean = { exception ->
        when (exception) {
            is ApiException -> exception.isRetryable()
            else -> isNetworkException(exception)
        }
    }
)
