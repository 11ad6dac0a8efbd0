/*
 * A closed set of app error kinds: five singleton cases plus UnknownError, which carries a
 * nullable message.
 */
package com.draroren.librarian.util

sealed class AppError {
    object NetworkError : AppError()
    object AuthenticationError : AppError()
    object ForbiddenError : AppError()
    object ServerError : AppError()
    object NotFoundError : AppError()
    data class UnknownError(val message: String?) : AppError()
}
