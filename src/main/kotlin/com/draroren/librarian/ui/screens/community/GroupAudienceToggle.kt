/*
 * Builds the click action for one group row: each call reports a copy of the current audience
 * whose group ids have had toggle applied with that group's id.
 */
package com.draroren.librarian.ui.screens.community

import com.draroren.librarian.data.remote.dto.CommunityGroupDto
import com.draroren.librarian.domain.community.RecommendationAudience

internal class GroupAudienceToggle(
    private val onAudienceChange: (RecommendationAudience) -> Unit,
    private val audience: RecommendationAudience,
    private val group: CommunityGroupDto,
) : () -> Unit {
    override fun invoke() {
        onAudienceChange(audience.copy(groupIds = audience.groupIds.toggle(group.id)))
    }
}
