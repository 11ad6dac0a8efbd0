/*
 * Defines a closed family of download failure types that each carry the same optional context:
 * book, backend, stage, file, storage type, byte counts, URL and attempt number. Any caught
 * Throwable can be turned into one of these types by matching keywords in its class name and
 * message. A crash-reporter extension then reports it: it writes the context as custom keys,
 * builds a one-line summary, logs that summary to the reporter and the app log collector, and
 * records the exception. The context given at conversion is stored on the exception and becomes
 * the default arguments when it is reported, so a caller can override single fields at report
 * time.
 */
package com.draroren.librarian.domain.download

import com.draroren.librarian.domain.debug.AppLogCollector
import com.draroren.librarian.logging.CrashReporter

/**
 * Every subclass overrides all twelve context properties and passes the same values up, so code
 * holding the base type reads the subclass values. All context is nullable and defaults to null,
 * and reporting skips null values.
 */
sealed class DownloadException(
    message: String,
    cause: Throwable? = null,
    open val bookId: Int? = null,
    open val bookTitle: String? = null,
    open val backendId: String? = null,
    open val stage: String? = null,
    open val filename: String? = null,
    open val storageType: String? = null,
    open val bytesDownloaded: Long? = null,
    open val totalBytes: Long? = null,
    open val url: String? = null,
    open val attempt: Int? = null
) : Exception(message, cause) {
    /**
     * Chosen by conversion when the lowercased name and message contain "security", "permission"
     * or "accessdenied".
     */
    class PermissionException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Chosen for "storage", "space", "enospc", "disk" or "quota", but only after the permission
     * and integrity keywords have failed to match.
     */
    class StorageException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Chosen for "manifest" or the phrase "no audio".
     */
    class ManifestException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Chosen for network and stream keywords, which are the last keyword group checked before the
     * fallback.
     */
    class TransferException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Chosen for "checksum", "integrity", "corrupt" or "hash". These are checked before the
     * storage keywords.
     */
    class IntegrityException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Chosen when "resume" appears and no earlier group has matched.
     */
    class ResumeException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )

    /**
     * Fallback for any throwable whose name and message match none of the keyword groups.
     */
    class GeneralException(
        message: String,
        cause: Throwable? = null,
        override val bookId: Int? = null,
        override val bookTitle: String? = null,
        override val backendId: String? = null,
        override val stage: String? = null,
        override val filename: String? = null,
        override val storageType: String? = null,
        override val bytesDownloaded: Long? = null,
        override val totalBytes: Long? = null,
        override val url: String? = null,
        override val attempt: Int? = null
    ) : DownloadException(
        message, cause, bookId, bookTitle, backendId, stage,
        filename, storageType, bytesDownloaded, totalBytes, url, attempt
    )
}

/**
 * Factory extension to easily convert a Throwable into a typed [DownloadException].
 * Optionally ties error payload to specific metadata.
 */
fun Throwable.toDownloadException(
    bookId: Int? = null,
    bookTitle: String? = null,
    backendId: String? = null,
    stage: String? = null,
    filename: String? = null,
    storageType: String? = null,
    bytesDownloaded: Long? = null,
    totalBytes: Long? = null,
    url: String? = null,
    attempt: Int? = null
): DownloadException {
    // An exception that is already typed is returned unchanged, so the metadata arguments passed
    // here are ignored and its existing context is kept.
    if (this is DownloadException) return this

    // Anonymous and local classes have no simple name, so they fall back to an empty string.
    val name = this::class.simpleName ?: ""
    // Message fallback order is message, then class name, then a fixed text. For example, an
    // IOException with a null message gets the message "IOException".
    val message = this.message ?: name.ifEmpty { "Download error" }
    // Joining the class name and message and lowercasing them makes matching case-insensitive
    // across both. For example, SocketTimeoutException("Read timed out") becomes
    // "sockettimeoutexception read timed out", which reaches the transfer branch through
    // "timeout".
    val errorContext = "$name $message".lowercase()

    // Classify by keywords found in the class name and message
    return when {
        // Branches are tested top to bottom and the first match wins. For example,
        // "SecurityException denied writing to disk" becomes a PermissionException even though
        // "disk" also appears. "accessdenied" has no space, so it matches class names like
        // AccessDeniedException but not the words "access denied".
        errorContext.contains("security") || errorContext.contains("permission") || errorContext.contains("accessdenied") ->
            DownloadException.PermissionException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        // Matching is by plain substring, so each keyword also matches inside longer words.
        errorContext.contains("checksum") || errorContext.contains("integrity") || errorContext.contains("corrupt") || errorContext.contains("hash") ->
            DownloadException.IntegrityException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        // Placed ahead of the transfer group. For example, "HTTP error: disk quota exceeded"
        // becomes a StorageException rather than a TransferException.
        errorContext.contains("storage") || errorContext.contains("space") || errorContext.contains("enospc") || errorContext.contains("disk") || errorContext.contains("quota") ->
            DownloadException.StorageException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        // Only reached when no permission, integrity or storage keyword has matched.
        errorContext.contains("manifest") || errorContext.contains("no audio") ->
            DownloadException.ManifestException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        // Because this is checked before the transfer group, "resume failed: connection reset by
        // peer" becomes a ResumeException.
        errorContext.contains("resume") ->
            DownloadException.ResumeException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        // This group is broad: "http", "stream" and "connect" catch many I/O messages that the
        // earlier, narrower groups did not claim.
        errorContext.contains("timeout") || errorContext.contains("timed out") || errorContext.contains("time out") || errorContext.contains("socket") || errorContext.contains("connect") || errorContext.contains("network") || errorContext.contains("stream") || errorContext.contains("eof") || errorContext.contains("transfer") || errorContext.contains("broken pipe") || errorContext.contains("reset by peer") || errorContext.contains("http") ->
            DownloadException.TransferException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
        
        else ->
            DownloadException.GeneralException(message, this, bookId, bookTitle, backendId, stage, filename, storageType, bytesDownloaded, totalBytes, url, attempt)
    }
}

/**
 * Centralized extension for CrashReporter to map typed download metrics into custom keys.
 */
fun CrashReporter.recordDownloadError(
    error: DownloadException,
    bookId: Int? = error.bookId,
    bookTitle: String? = error.bookTitle,
    backendId: String? = error.backendId,
    stage: String? = error.stage,
    filename: String? = error.filename,
    storageType: String? = error.storageType,
    bytesDownloaded: Long? = error.bytesDownloaded,
    totalBytes: Long? = error.totalBytes,
    url: String? = error.url,
    attempt: Int? = error.attempt
) {
    // Populate contextual custom keys
    bookId?.let { setCustomKey("download_book_id", it) }
    // Blank strings are treated like null and are not written as keys. Numeric fields are only
    // skipped when null.
    if (!bookTitle.isNullOrBlank()) setCustomKey("download_book_title", bookTitle)
    if (!backendId.isNullOrBlank()) setCustomKey("download_backend_id", backendId)
    if (!stage.isNullOrBlank()) setCustomKey("download_stage", stage)
    if (!filename.isNullOrBlank()) setCustomKey("download_filename", filename)
    if (!storageType.isNullOrBlank()) setCustomKey("download_storage_type", storageType)
    // A zero byte count is still written, because only null is skipped.
    bytesDownloaded?.let { setCustomKey("download_bytes", it) }
    totalBytes?.let { setCustomKey("download_total_bytes", it) }
    if (!url.isNullOrBlank()) setCustomKey("download_url", url)
    attempt?.let { setCustomKey("download_attempt", it) }
    
    // Exception type name
    val typeName = error::class.simpleName ?: "DownloadException"
    // Always written. For the sealed subclasses this is their name, for example
    // "TransferException".
    setCustomKey("download_error_type", typeName)

    // Construct high-signal log string
    val logMessage = buildString {
        // Only stage, bookId, title and filename go into the summary line; the other fields exist
        // only as custom keys. For example: "[DownloadError] stage=fetch bookId=42 title='Dune':
        // Read timed out".
        append("[DownloadError]")
        // Each part is added only when present, so the line stays compact when context is missing.
        if (!stage.isNullOrBlank()) append(" stage=$stage")
        if (bookId != null) append(" bookId=$bookId")
        if (!bookTitle.isNullOrBlank()) append(" title='$bookTitle'")
        if (!filename.isNullOrBlank()) append(" file='$filename'")
        // The separator is always appended, so a summary with no context reads "[DownloadError]:
        // message".
        append(": ")
        append(error.message)
    }
    
    // Log diagnostic string to the crash reporter and the app log collector
    log(logMessage)
    // The same summary is logged at warning level under the tag "DownloadError", with the
    // exception attached.
    AppLogCollector.warning("DownloadError", logMessage, error)
    // The exception is recorded last, so the keys and log line above are already set when it is
    // recorded.
    recordException(error)
}
