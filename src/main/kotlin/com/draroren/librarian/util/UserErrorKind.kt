package com.draroren.librarian.util

/**
 * A category of failure a user can act on. [UserErrors] resolves each kind to
 * plain-language copy, so Throwables never need to be shown verbatim (they're
 * developer-facing: stack-ish messages, HTTP codes) and transient network
 * failures can be told apart from permanent ones the reader can't retry past.
 */
enum class UserErrorKind {
    /** No usable connection: host unresolvable, connection refused, DNS failure. */
    NETWORK,

    /** A request or transfer timed out. */
    TIMEOUT,

    /** The current session expired; the reader needs to sign in again. */
    SIGN_IN_REQUIRED,

    /** Sign-in itself was rejected (HTTP 401/400/422 on an explicit credential attempt). */
    INVALID_CREDENTIALS,

    /** Authenticated but not allowed (HTTP 403). */
    ACCESS_DENIED,

    /** The item or download link no longer exists (HTTP 404). */
    NOT_FOUND,

    /** The server failed (HTTP 5xx); a retry may succeed. */
    SERVER,

    /** Too many requests (HTTP 429). */
    RATE_LIMITED,

    /** The reader's input was rejected (validation, malformed input). */
    INVALID_INPUT,

    /** A conflicting change on the server (HTTP 409). */
    CONFLICT,

    /** Device storage is full; more space must be freed to continue. */
    STORAGE_FULL,

    /** The system denied access to storage; user intervention is required. */
    STORAGE_PERMISSION,

    /** A downloaded book was truncated or corrupt. */
    INTEGRITY,

    /** A download was interrupted mid-transfer and can be retried or resumed. */
    TRANSFER_INTERRUPTED,

    /** The item exists but has no audio files. */
    NO_AUDIO_FILES,

    /** The account is awaiting admin approval. */
    PENDING_APPROVAL,

    /** Anything unrecognized; shown with a generic, safe message. */
    GENERIC,
}
