/*
 * Sends a book recommendation with a message to an audience through the repository, then reports
 * the result through callbacks: on success, a message built from the recipient count; on failure,
 * a message whose key comes from sendErrorKey.
 */
package com.draroren.librarian.ui.screens.community

import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.community.RecommendationAudience
import com.draroren.librarian.ui.util.getString

internal suspend fun sendRecommendation(repository: CommunityRepository,
    bookId: Int,
    audience: RecommendationAudience,
    message: String,
    onSent: (String) -> Unit,
    setErrorMessage: (String) -> Unit,
    setSending: (Boolean) -> Unit) {
    repository.recommend(bookId, audience, message)
        .onSuccess { response -> onSent(getString("community_sent_to_count", response.recipientCount)) }
        .onFailure { setErrorMessage(getString(sendErrorKey(it))) }
    // Clears the sending flag after either outcome, so callers never reset it themselves.
    setSending(false)
}
