/*
 * Builds user-facing NetworkErrorInfo values for common network failures, each with a fixed
 * message. Only createServerError also sets a status code on the result.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.ui.screens.error.NetworkErrorInfo

/**
 * Factory for creating common NetworkErrorInfo instances
 */
object NetworkErrorFactory {

    /**
     * The message is chosen by status code, with 502 as the default. A call with no argument gets
     * the "temporarily unavailable" text, and any code outside 502–504, such as 500, gets the
     * generic message but is still stored as the status code.
     */
    fun createServerError(statusCode: Int = 502): NetworkErrorInfo {
        val message = when (statusCode) {
            502 -> "The server is temporarily unavailable. Please try again in a few moments."
            503 -> "The service is temporarily unavailable. Please try again later."
            504 -> "The server is taking too long to respond. Please try again."
            else -> "The server is experiencing issues. Please try again later."
        }

        return NetworkErrorInfo(
            message = message,
            statusCode = statusCode
        )
    }

    fun createTimeoutError(): NetworkErrorInfo {
        return NetworkErrorInfo(
            message = "The connection timed out. Please check your internet connection and try again."
        )
    }

    fun createNoConnectionError(): NetworkErrorInfo {
        return NetworkErrorInfo(
            message = "No internet connection detected. Please connect to Wi-Fi or mobile data."
        )
    }

    fun createUnreachableError(): NetworkErrorInfo {
        return NetworkErrorInfo(
            message = "Unable to reach the server. Please check your internet connection."
        )
    }
}
