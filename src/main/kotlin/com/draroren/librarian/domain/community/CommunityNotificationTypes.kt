/*
 * Names the three recommendation notification type strings as constants, and ALL collects them in
 * a list in declaration order.
 */
package com.draroren.librarian.domain.community

/** The community recommendation notification types. */
object CommunityNotificationTypes {
    const val RECOMMENDATION = "recommendation"
    const val RECOMMENDATION_REACTION = "recommendation_reaction"
    const val RECOMMENDATION_REPLY = "recommendation_reply"

    val ALL = listOf(RECOMMENDATION, RECOMMENDATION_REACTION, RECOMMENDATION_REPLY)
}
