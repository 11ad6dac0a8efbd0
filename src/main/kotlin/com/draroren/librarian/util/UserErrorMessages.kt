/*
 * Maps each UserErrorKind to the string resource key of its user-facing message. The when is an
 * expression with no else, so a new kind will not compile until it gets a key here.
 * ErrorHandler.handleError and the resolver installed by UserErrorMessageInstaller both look up
 * text through these keys.
 */
package com.draroren.librarian.util

/**
 * The string resource key for each [UserErrorKind]. [ErrorHandler]'s
 * `handleError` uses the same keys for the messages it shows.
 */
internal fun UserErrorKind.messageKey(): String = when (this) {
    // This key is the same one getErrorMessage uses for AppError.NetworkError, so both paths show
    // the same text.
    UserErrorKind.NETWORK -> "error_connection_message"
    UserErrorKind.TIMEOUT -> "error_timeout_message"
    UserErrorKind.SIGN_IN_REQUIRED -> "error_sign_in_required_message"
    UserErrorKind.INVALID_CREDENTIALS -> "error_invalid_credentials_message"
    UserErrorKind.ACCESS_DENIED -> "error_access_denied_message"
    UserErrorKind.NOT_FOUND -> "error_not_found_message"
    UserErrorKind.SERVER -> "error_server_message"
    UserErrorKind.RATE_LIMITED -> "error_rate_limited_message"
    UserErrorKind.INVALID_INPUT -> "error_invalid_input_message"
    UserErrorKind.CONFLICT -> "error_conflict_message"
    UserErrorKind.STORAGE_FULL -> "error_storage_full_message"
    UserErrorKind.STORAGE_PERMISSION -> "error_storage_permission_message"
    UserErrorKind.INTEGRITY -> "error_integrity_message"
    UserErrorKind.TRANSFER_INTERRUPTED -> "error_transfer_interrupted_message"
    UserErrorKind.NO_AUDIO_FILES -> "error_no_audio_files_message"
    UserErrorKind.PENDING_APPROVAL -> "error_pending_approval_message"
    UserErrorKind.GENERIC -> "error_generic_message"
}
