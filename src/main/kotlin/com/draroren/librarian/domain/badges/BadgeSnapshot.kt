/*
 * Holds the catalog, user-badge and stats responses together as getCachedSnapshot's result; each
 * part may be null independently.
 */
package com.draroren.librarian.domain.badges

import com.draroren.librarian.data.remote.dto.BadgeResponse
import com.draroren.librarian.data.remote.dto.BadgeStatsResponse
import com.draroren.librarian.data.remote.dto.UserBadgesResponse

data class BadgeSnapshot(
    val catalog: BadgeResponse?,
    val userBadges: UserBadgesResponse?,
    val stats: BadgeStatsResponse?
)
