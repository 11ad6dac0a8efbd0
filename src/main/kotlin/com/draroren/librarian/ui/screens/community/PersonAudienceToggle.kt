/*
 * Builds the click action for one person row: each call reports a copy of the current audience
 * whose user ids have had toggle applied with that person's id.
 */
package com.draroren.librarian.ui.screens.community

import com.draroren.librarian.data.remote.dto.CommunityPersonDto
import com.draroren.librarian.domain.community.RecommendationAudience

internal class PersonAudienceToggle(
    private val onAudienceChange: (RecommendationAudience) -> Unit,
    private val audience: RecommendationAudience,
    private val person: CommunityPersonDto,
) : () -> Unit {
    override fun invoke() {
        onAudienceChange(audience.copy(userIds = audience.userIds.toggle(person.id)))
    }
}
