package com.draroren.librarian.util

/**
 * Context in which an error is shown to the user.
 */
enum class UserErrorContext {
    /** Generic operation — download, playback, library actions, etc. */
    GENERAL,

    /** Sign-in flow. */
    SIGN_IN,
}
