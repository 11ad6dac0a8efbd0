/*
 * Turns a failure into a UserErrorKind: classifyUserError walks the cause chain, asking
 * classifySingle about each throwable until one gives a non-GENERIC kind. ApiException goes to
 * classifyApi, which decides by subclass and then by HTTP status. Other throwables are matched by
 * simple class name against the sets below, then by substrings of their lowercased message in
 * classifyMessage. If the whole walk stays GENERIC, fallbackForDownload decides from the outermost
 * error's DownloadException subtype. Every when is ordered so the first matching branch wins, and
 * nothing keeps state between calls.
 */
package com.draroren.librarian.util

import com.draroren.librarian.domain.download.DownloadException

/**
 * Maps raw failures to a [UserErrorKind]. This is the single classification
 * point for the app: ViewModels surface the resolved plain-language message
 * (via [UserErrors]) while the underlying exception is logged for debugging.
 *
 * Classification inspects the exception chain (up to [MAX_CAUSE_DEPTH] levels)
 * because failures can arrive wrapped.
 */

// Matched by simple class name rather than by type.
private val timeoutTypeNames = setOf(
    "SocketTimeoutException",
    "HttpRequestTimeoutException",
    "ConnectTimeoutException",
    "TimeoutCancellationException",
)

/**
 * Matching is by exact simple name, so a class from any package with one of these names counts,
 * and a subclass with a different name does not.
 */
private val networkTypeNames = setOf(
    "UnknownHostException",
    "ConnectException",
    "NoRouteToHostException",
    "SSLException",
    "SSLHandshakeException",
    "SocketException",
    "UnresolvedAddressException",
)

private val permissionTypeNames = setOf(
    "SecurityException",
)

// Malformed or incomplete JSON, such as pasted skin text or a picked theme file.
private val invalidInputTypeNames = setOf(
    "SerializationException",
    "JsonDecodingException",
    "MissingFieldException",
)

/**
 * Bounds the walk to six throwables, the error plus five causes, so a chain that cycles through
 * several exceptions still ends.
 */
private const val MAX_CAUSE_DEPTH = 6

fun classifyUserError(
    error: Throwable,
    context: UserErrorContext = UserErrorContext.GENERAL,
): UserErrorKind {
    var current: Throwable? = error
    var depth = 0
    while (current != null && depth < MAX_CAUSE_DEPTH) {
        val kind = classifySingle(current, context)
        if (kind != UserErrorKind.GENERIC) return kind
        // GENERIC can mean "unrecognized type", not "no information" (e.g.
        // an HTTP error carried by a wrapper); keep walking.
        current = current.cause?.takeIf { it !== current }
        depth++
    }
    // Only the outermost error is checked here, not its causes.
    return fallbackForDownload(error)
}

/**
 * Download failures are classifiable by their sealed type even when the
 * message and cause chain say nothing useful (see
 * [com.draroren.librarian.domain.download.DownloadException]).
 */
private fun fallbackForDownload(error: Throwable): UserErrorKind = when (error) {
    is DownloadException.StorageException -> UserErrorKind.STORAGE_FULL
    is DownloadException.PermissionException -> UserErrorKind.STORAGE_PERMISSION
    is DownloadException.IntegrityException -> UserErrorKind.INTEGRITY
    is DownloadException.TransferException,
    is DownloadException.ResumeException,
    -> UserErrorKind.TRANSFER_INTERRUPTED
    is DownloadException.ManifestException -> UserErrorKind.SERVER
    else -> UserErrorKind.GENERIC
}

private fun classifySingle(
    error: Throwable,
    context: UserErrorContext,
): UserErrorKind {
    if (error is ApiException) return classifyApi(error, context)
    // simpleName is null for anonymous classes; the empty string then matches no set, and the
    // message decides.
    val typeName = error::class.simpleName.orEmpty()
    return when {
        typeName in timeoutTypeNames -> UserErrorKind.TIMEOUT
        typeName in networkTypeNames -> UserErrorKind.NETWORK
        typeName in permissionTypeNames -> UserErrorKind.STORAGE_PERMISSION
        typeName in invalidInputTypeNames -> UserErrorKind.INVALID_INPUT
        else -> classifyMessage(error.message.orEmpty().lowercase())
    }
}

private fun classifyApi(
    error: ApiException,
    context: UserErrorContext,
): UserErrorKind {
    val status = error.statusCode.value
    // Subclass checks come before status checks, so a RateLimitException carrying 401 is
    // RATE_LIMITED; a plain 422 is INVALID_CREDENTIALS in the SIGN_IN context and INVALID_INPUT
    // elsewhere.
    return when {
        error is NetworkException -> UserErrorKind.NETWORK
        error is PendingApprovalException -> UserErrorKind.PENDING_APPROVAL
        error is RateLimitException || status == 429 -> UserErrorKind.RATE_LIMITED
        error is AuthenticationException || status == 401 ->
            if (context == UserErrorContext.SIGN_IN) UserErrorKind.INVALID_CREDENTIALS
            else UserErrorKind.SIGN_IN_REQUIRED
        error is ForbiddenException || status == 403 -> UserErrorKind.ACCESS_DENIED
        status == 404 -> UserErrorKind.NOT_FOUND
        status == 408 -> UserErrorKind.TIMEOUT
        status == 409 -> UserErrorKind.CONFLICT
        // Checked ahead of 400/422, so a serialization-named ApiException stays INVALID_INPUT even
        // during sign-in.
        error::class.simpleName in invalidInputTypeNames -> UserErrorKind.INVALID_INPUT
        status == 400 || status == 422 ->
            if (context == UserErrorContext.SIGN_IN) UserErrorKind.INVALID_CREDENTIALS
            else UserErrorKind.INVALID_INPUT
        else -> if (status in 500..599) UserErrorKind.SERVER else UserErrorKind.GENERIC
    }
}

/**
 * Fallback for failures that arrive as flattened messages rather than
 * exceptions.
 */
fun classifyUserErrorMessage(raw: String): UserErrorKind =
    classifyMessage(raw.lowercase())

/**
 * The lowercased text is tested branch by branch, so overlaps resolve by order: "connection
 * refused after timeout" gives TIMEOUT because the timeout branch precedes the network one.
 */
private fun classifyMessage(lower: String): UserErrorKind = when {
    lower.containsAny(
        "enospc",
        "no space left",
        "insufficient storage",
        "insufficient space",
        "storage space",
        "disk is full",
    ) -> UserErrorKind.STORAGE_FULL
    lower.containsAny(
        "securityexception",
        "permission was revoked",
        "access denied",
        "storage permission",
    ) -> UserErrorKind.STORAGE_PERMISSION
    lower.containsAny(
        "checksum mismatch",
        "integrity",
        "corrupt",
    ) -> UserErrorKind.INTEGRITY
    // Also catches class names flattened into text, since "sockettimeoutexception" contains
    // "timeout".
    lower.containsAny("timed out", "timeout") -> UserErrorKind.TIMEOUT
    lower.containsAny(
        "unknownhost",
        "unable to resolve host",
        "no address associated",
        "econnrefused",
        "connection refused",
        "network is unreachable",
    ) -> UserErrorKind.NETWORK
    lower.containsAny(
        "broken pipe",
        "connection reset",
        "stream was reset",
        "response already received",
        "doublereceive",
    ) -> UserErrorKind.TRANSFER_INTERRUPTED
    "incomplete" in lower && ("transfer" in lower || "bytes" in lower) ->
        UserErrorKind.TRANSFER_INTERRUPTED
    lower.containsAny("no audio files", "no downloadable files") ->
        UserErrorKind.NO_AUDIO_FILES
    "validation failed" in lower -> UserErrorKind.INVALID_INPUT
    // No context reaches message matching, so "http 401" text always yields SIGN_IN_REQUIRED,
    // never INVALID_CREDENTIALS.
    lower.containsAny("http 401", "authentication expired") ->
        UserErrorKind.SIGN_IN_REQUIRED
    "http 403" in lower -> UserErrorKind.ACCESS_DENIED
    "http 404" in lower -> UserErrorKind.NOT_FOUND
    "http 416" in lower -> UserErrorKind.TRANSFER_INTERRUPTED
    lower.containsAny(
        "http 500",
        "http 502",
        "http 503",
        "http 504",
        "internal server error",
        "bad gateway",
        "service unavailable",
    ) -> UserErrorKind.SERVER
    else -> UserErrorKind.GENERIC
}

/**
 * Plain substring test; true if any needle occurs, false for an empty needle list.
 */
private fun String.containsAny(vararg needles: String): Boolean =
    needles.any { it in this }
