/*
 * Renders the group row at a lazy-list index: the group's name, a member-count subtitle and a
 * checked state taken from the audience's group ids, with a GroupAudienceToggle as the click
 * action.
 */
package com.draroren.librarian.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.data.remote.dto.CommunityGroupDto
import com.draroren.librarian.domain.community.RecommendationAudience
import com.draroren.librarian.ui.util.stringResource

internal class GroupItemRowContent(
    private val items: List<CommunityGroupDto>,
    private val audience: RecommendationAudience,
    private val onAudienceChange: (RecommendationAudience) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        // Indexes the list directly, so an index past its end throws.
        val group = items[index]
        val subtitle = stringResource("community_group_members", group.memberCount)
        val checked = group.id in audience.groupIds
        // Keyed on all three inputs so a new toggle is built whenever the audience changes; a
        // toggle kept across changes would copy a stale audience.
        val toggle = remember(onAudienceChange, audience, group) { GroupAudienceToggle(onAudienceChange, audience, group) }
        // Rows are disabled while the audience is set to everyone.
        AudienceRow(
            label = group.name,
            detail = subtitle,
            checked = checked,
            onToggle = toggle,
            enabled = !audience.everyone,
        )
    }
}
