/*
 * Holds fixed composable lambdas for the recommend dialog: labels that look up their text by
 * string key, plus preview content for the audience picker and the two tabs. Being top-level
 * values, each lambda is created once and shared by every use, not rebuilt on each recomposition.
 */
package com.draroren.librarian.ui.screens.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.data.remote.dto.CommunityPeopleDto
import com.draroren.librarian.domain.community.CommunityMode
import com.draroren.librarian.domain.community.RecommendationAudience
import com.draroren.librarian.ui.util.stringResource

/**
 * The RowScope receiver lets this lambda fill row-scoped slots such as button content; cancelText
 * and copyLinkText follow the same pattern.
 */
internal val sendText: @Composable
RowScope.() -> Unit = {
    Text(stringResource("book_details_send"))
}

internal val cancelText: @Composable
RowScope.() -> Unit = {
    Text(stringResource("cancel"))
}

internal val recommendBookTitle: @Composable
() -> Unit = {
    Text(stringResource("book_details_recommend_book"))
}

internal val recommendTabText: @Composable
() -> Unit = {
    Text(stringResource("book_details_recommend_tab"))
}

internal val shareQrTabText: @Composable
() -> Unit = {
    Text(stringResource("book_details_share_qr_tab"))
}

internal val messageOptionalText: @Composable
() -> Unit = {
    Text(stringResource("book_details_message_optional"))
}

/**
 * The LazyItemScope receiver lets it be passed straight as a lazy list item; SectionLabel is given
 * the string key, not resolved text.
 */
internal val pickRecipientsLabel: @Composable
LazyItemScope.() -> Unit = {
    SectionLabel("community_pick_recipients")
}

internal val groupsHeaderLabel: @Composable
LazyItemScope.() -> Unit = {
    SectionLabel("community_groups_header")
}

internal val peopleHeaderLabel: @Composable
LazyItemScope.() -> Unit = {
    SectionLabel("community_people_header")
}

internal val copyLinkText: @Composable
RowScope.() -> Unit = {
    Text(stringResource("book_details_copy_link"))
}

/**
 * Both constructor arguments are non-empty sets, so the picker renders with preset selections
 * against previewPeople.
 */
internal val audiencePickerPreviewContent: @Composable
() -> Unit = {
    RecommendAudiencePicker(
        people = previewPeople,
        audience = RecommendationAudience(setOf(1), setOf(7)),
        onAudienceChange = {},
    )
}

/**
 * Default-constructed people and audience render the picker with nothing to list or select.
 */
internal val emptyAudiencePickerPreviewContent: @Composable
() -> Unit = {
    RecommendAudiencePicker(
        people = CommunityPeopleDto(),
        audience = RecommendationAudience(),
        onAudienceChange = {},
    )
}

/**
 * Passes null people in DEMO mode with a server book, so the preview shows the tab before any people
 * list exists.
 */
internal val recommendTabPreviewContent: @Composable
() -> Unit = {
    RecommendTab(
        mode = CommunityMode.DEMO,
        hasServerBook = true,
        people = null,
        audience = RecommendationAudience(),
        onAudienceChange = {},
        message = "",
        onMessageChange = {},
        error = null,
    )
}

/**
 * A fixed example link gives the tab a concrete value to show, and the copy action does nothing.
 */
internal val shareQrTabPreviewContent: @Composable
() -> Unit = {
    ShareQrTab(
        shareLink = "https://example.com/books/1",
        onCopy = {},
    )
}
