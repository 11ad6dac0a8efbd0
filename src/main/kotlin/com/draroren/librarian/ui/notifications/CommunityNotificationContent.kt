package com.draroren.librarian.ui.notifications

import com.draroren.librarian.data.remote.dto.UserNotificationDto
import com.draroren.librarian.domain.community.RecommendationReaction
import com.draroren.librarian.ui.util.getString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Builds the (title, body) for the local notification that heads-up-alerts a
 * user to one queued community notification, or null when the row should be
 * skipped.
 *
 * Handled `type` values:
 * - `recommendation` — someone recommended a book to this user. The title
 *   names the sender; body combines the book title and the optional message.
 * - `recommendation_reply` / `recommendation_reaction` — someone responded to
 *   a recommendation this user sent. The title names the recipient; body
 *   combines the book title, a short reaction label, and the optional reply.
 *
 * Any other type is ignored (null). Content lines that are blank/null
 * collapse out so the body is just the parts that exist.
 */
fun communityNotificationContent(notification: UserNotificationDto): Pair<String, String>? {
    val p = notification.payload
    // A missing or blank book title becomes empty and then drops out of the body.
    val bookTitle = p.text("book_title").orEmpty()
    return when (notification.type) {
        "recommendation" -> {
            // Fallback order: actor name, then payload sender_name, then a localized placeholder.
            val sender = notification.actor?.name ?: p.text("sender_name") ?: getString("community_someone")
            val title = getString("community_notify_new_title", sender)
            val body = listOfNotNull(
                bookTitle.takeIf { it.isNotEmpty() },
                p.text("message")
            ).joinToString("\n")
            title to body
        }
        "recommendation_reply", "recommendation_reaction" -> {
            // Same fallback order as above, but reading the payload key recipient_name.
            val recipient = notification.actor?.name ?: p.text("recipient_name") ?: getString("community_someone")
            // A missing or unrecognized reaction value gives no label line.
            val reaction = RecommendationReaction.fromWire(p.text("reaction"))
                ?.let { getString(reactionLabelKey(it)) }
            val title = getString("community_notify_response_title", recipient)
            val body = listOfNotNull(
                bookTitle.takeIf { it.isNotEmpty() },
                reaction,
                p.text("reply")
            ).joinToString("\n")
            title to body
        }
        else -> null
    }
}

/** The string key for a reaction's short label. */
fun reactionLabelKey(reaction: RecommendationReaction): String = when (reaction) {
    // The when is exhaustive, so a new reaction constant fails to compile until it gets a key.
    RecommendationReaction.THANKS -> "community_reaction_thanks"
    RecommendationReaction.QUEUED -> "community_reaction_queued"
    RecommendationReaction.LOVED -> "community_reaction_loved"
    RecommendationReaction.NOT_FOR_ME -> "community_reaction_not_for_me"
}

/**
 * Non-primitive values, JSON null and blank strings all read as null. For example, "  " gives
 * null.
 */
private fun JsonObject.text(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }
