/*
 * Turns exceptions into localized ErrorMessage values for display. categorizeError maps an
 * exception to an AppError by checking exception types first, then keywords in the lowercased
 * message. getErrorMessage resolves a title, a message and an optional action label for each
 * AppError through getString. handleError instead asks classifyUserError for a UserErrorKind and
 * logs the failure. It then reuses getErrorMessage for the matching AppError, swapping in the
 * kind's own message text where the kinds are finer than AppError.
 */
package com.draroren.librarian.util

import com.draroren.librarian.ui.util.getString
import io.github.aakira.napier.Napier

/**
 * Centralized error handling for API errors.
 * Converts exceptions to user-friendly messages with appropriate actions.
 */
object ErrorHandler {

    /**
     * Categorize an exception into an AppError type.
     */
    fun categorizeError(exception: Exception): AppError {
        // Branches are tried in order and the first match wins, so ForbiddenException and
        // AuthenticationException are checked before the ApiException branch and keep their own
        // categories.
        return when (exception) {
            is ForbiddenException -> AppError.ForbiddenError
            is AuthenticationException -> AppError.AuthenticationError
            is ApiException -> when {
                exception is NetworkException -> AppError.NetworkError
                // Rate limits have no AppError of their own, so they carry the exception's message
                // inside UnknownError, while other unmatched API errors carry null.
                exception is RateLimitException -> AppError.UnknownError(exception.message)
                exception.statusCode.value == 404 -> AppError.NotFoundError
                // Any 5xx code, say 503, becomes ServerError; a 4xx other than 404, say 409, falls
                // to UnknownError(null).
                exception.statusCode.value in 500..599 -> AppError.ServerError
                else -> AppError.UnknownError(null)
            }
            else -> {
                // Match status codes and keywords in the exception message
                val message: String = exception.message?.lowercase() ?: ""
                // Keywords match as substrings top to bottom and the first hit wins, so "403
                // connection refused" gives ForbiddenError, not NetworkError. A null message
                // becomes empty, matches nothing and yields UnknownError(null).
                when {
                    "401" in message || "unauthorized" in message -> AppError.AuthenticationError
                    "403" in message || "forbidden" in message -> AppError.ForbiddenError
                    "404" in message || "not found" in message -> AppError.NotFoundError
                    "500" in message || "server error" in message -> AppError.ServerError
                    "network" in message || "timeout" in message ||
                            "connection" in message || "unreachable" in message -> AppError.NetworkError
                    else -> AppError.UnknownError(exception.message)
                }
            }
        }
    }

    /**
     * Get user-friendly error message for an AppError.
     */
    fun getErrorMessage(error: AppError): ErrorMessage {
        // ForbiddenError and NotFoundError get a null actionText, so they offer no action; the
        // other errors offer retry or sign-in.
        return when (error) {
            is AppError.NetworkError -> ErrorMessage(
                title = getString("error_connection_title"),
                message = getString("error_connection_message"),
                actionText = getString("retry")
            )
            is AppError.AuthenticationError -> ErrorMessage(
                title = getString("error_sign_in_required_title"),
                message = getString("error_sign_in_required_message"),
                actionText = getString("auth_sign_in")
            )
            is AppError.ForbiddenError -> ErrorMessage(
                title = getString("error_access_denied_title"),
                message = getString("error_access_denied_message"),
                actionText = null // No action for forbidden
            )
            is AppError.ServerError -> ErrorMessage(
                title = getString("error_server_title"),
                message = getString("error_server_message"),
                actionText = getString("retry")
            )
            is AppError.NotFoundError -> ErrorMessage(
                title = getString("error_not_found_title"),
                message = getString("error_not_found_message"),
                actionText = null
            )
            is AppError.UnknownError -> ErrorMessage(
                title = getString("error_generic_title"),
                message = getString("error_generic_message"),
                actionText = getString("retry")
            )
        }
    }

    /**
     * Handle an exception and return a user-friendly error message.
     */
    fun handleError(exception: Throwable): ErrorMessage {
        // Classification here comes from classifyUserError rather than categorizeError. The kind's
        // name leads the logged line, followed by the exception's class name and message.
        val errorKind = classifyUserError(exception)
        // Log the failure with its stack trace at warning level.
        Napier.w(
            message = "${errorKind.name}: ${exception::class.simpleName}: ${exception.message}",
            throwable = exception,
            tag = "UserError",
        )
        return when (errorKind) {
            // Both kinds keep the connection title and retry action but take the message from the
            // kind's own key. TIMEOUT therefore shows error_timeout_message, and NETWORK resolves
            // error_connection_message, which is the default text anyway.
            com.draroren.librarian.util.UserErrorKind.NETWORK,
            com.draroren.librarian.util.UserErrorKind.TIMEOUT ->
                getErrorMessage(AppError.NetworkError).copy(
                    message = getString(errorKind.messageKey()),
                )
            com.draroren.librarian.util.UserErrorKind.SIGN_IN_REQUIRED ->
                getErrorMessage(AppError.AuthenticationError)
            com.draroren.librarian.util.UserErrorKind.ACCESS_DENIED ->
                getErrorMessage(AppError.ForbiddenError)
            com.draroren.librarian.util.UserErrorKind.SERVER ->
                getErrorMessage(AppError.ServerError)
            com.draroren.librarian.util.UserErrorKind.NOT_FOUND ->
                getErrorMessage(AppError.NotFoundError)
            // The null argument has no effect, since the UnknownError branch of getErrorMessage
            // ignores its payload and uses the generic strings.
            com.draroren.librarian.util.UserErrorKind.GENERIC ->
                getErrorMessage(AppError.UnknownError(null))
            // Anything without a dedicated title/action (rate limit, conflict,
            // storage full, etc.) shows its own message under the generic title.
            else -> getErrorMessage(AppError.UnknownError(null)).copy(
                message = getString(errorKind.messageKey()),
            )
        }
    }
}
