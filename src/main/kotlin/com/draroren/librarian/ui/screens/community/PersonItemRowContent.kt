/*
 * Renders the person row at a lazy-list index: the person's name, a family label when isFamily is
 * set, and a checked state taken from the audience's user ids, with a PersonAudienceToggle as the
 * click action.
 */
package com.draroren.librarian.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.data.remote.dto.CommunityPersonDto
import com.draroren.librarian.domain.community.RecommendationAudience
import com.draroren.librarian.ui.util.stringResource

internal class PersonItemRowContent(
    private val items: List<CommunityPersonDto>,
    private val audience: RecommendationAudience,
    private val onAudienceChange: (RecommendationAudience) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val person = items[index]
        // People who are not family get no subtitle, so detail is null.
        val subtitle = if (person.isFamily) stringResource("community_family_label") else null
        val checked = person.id in audience.userIds
        // Keyed on all three inputs so a new toggle is built whenever the audience changes; a
        // toggle kept across changes would copy a stale audience.
        val toggle = remember(onAudienceChange, audience, person) { PersonAudienceToggle(onAudienceChange, audience, person) }
        // A null name shows as an empty label, and the row is disabled while the audience is set
        // to everyone.
        AudienceRow(
            label = person.name ?: "",
            detail = subtitle,
            checked = checked,
            onToggle = toggle,
            enabled = !audience.everyone,
        )
    }
}
