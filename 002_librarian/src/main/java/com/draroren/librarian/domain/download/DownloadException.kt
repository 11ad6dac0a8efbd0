package com.draroren.librarian.domain.download

/**
 * Base type for download failures. Because it is sealed, a `when` over its subclasses needs no
 * else branch, and adding a subclass breaks existing exhaustive `when` expressions until they
 * handle it. Every context field is nullable and defaults to null, so a throw site fills in only
 * what it knows, and readers must handle null for each field.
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
     * All subclasses take the same parameters in the same order and pass them unchanged to the
     * base. A field therefore reads the same through the base type or the subclass. The subclasses
     * differ only by type, so callers tell failures apart by type, not by a field.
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
     * Same shape as PermissionException. When a field is added to the base, also add it here and
     * to the super call. Otherwise it keeps its null default for this type.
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
     * bytesDownloaded and totalBytes are stored as given. Neither is checked against the other,
     * and either may be null while the other is set.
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
