package com.draroren.librarian.util

import io.github.aakira.napier.Napier

/**
 * Resolves [UserErrorKind] to user-facing copy through a replaceable
 * [resolver].
 */
object UserErrors {
    private const val TAG = "UserError"

    /**
     * Replacing this changes every later message. The default embeds the kind, e.g. "Something
     * went wrong (storage_full). Please try again."
     */
    var resolver: (UserErrorKind) -> String = { kind ->
        "Something went wrong (${kind.name.lowercase()}). Please try again."
    }

    /** Converts a raw failure to a message safe for screen display. */
    fun message(
        error: Throwable?,
        context: UserErrorContext = UserErrorContext.GENERAL,
    ): String {
        if (error == null) return resolver(UserErrorKind.GENERIC)
        val kind = classifyUserError(error, context)
        // Full technical detail goes to the log only; the screen gets just the resolver's text.
        Napier.w(
            message = "${kind.name}: ${error::class.simpleName}: ${error.message}",
            throwable = error,
            tag = TAG,
        )
        return resolver(kind)
    }

    /**
     * Message for a kind determined elsewhere. Logs the original
     * [technicalDetail] for debugging.
     */
    fun forKind(
        kind: UserErrorKind,
        technicalDetail: String? = null,
    ): String {
        technicalDetail?.let { Napier.w(message = "${kind.name}: $it", tag = TAG) }
        return resolver(kind)
    }
}
