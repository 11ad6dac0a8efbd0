/*
 * Holds a report's category, message and flags for attaching related or full data.
 */
package com.draroren.librarian.ui.voice

import com.draroren.librarian.domain.feedback.FeedbackCategory

data class VoiceBugReportDraft(
    val category: FeedbackCategory,
    val message: String,
    val includeRelatedData: Boolean,
    val includeFullData: Boolean,
)
