/*
 * Lists the feedback kinds, each with its lowercase string form held in apiValue.
 */
package com.draroren.librarian.domain.feedback

enum class FeedbackCategory(val apiValue: String) {
    BUG("bug"),
    COMMENT("comment"),
    SUGGESTION("suggestion"),
}
