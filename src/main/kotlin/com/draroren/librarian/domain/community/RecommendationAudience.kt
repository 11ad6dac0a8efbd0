/*
 * Holds the user ids, group ids and everyone flag a recommendation targets; empty means none is
 * set.
 */
package com.draroren.librarian.domain.community

data class RecommendationAudience(
    val userIds: Set<Int> = emptySet(),
    val groupIds: Set<Int> = emptySet(),
    val everyone: Boolean = false,
) {
    val isEmpty: Boolean
        get() = userIds.isEmpty() && groupIds.isEmpty() && !everyone
}
