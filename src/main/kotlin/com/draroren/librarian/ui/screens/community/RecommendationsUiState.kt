package com.draroren.librarian.ui.screens.community

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.data.remote.dto.CommunitySettingsDto
import com.draroren.librarian.domain.community.CommunityMode
import com.draroren.librarian.domain.community.NotificationDelivery

/**
 * Marked immutable so Compose can skip recomposition when an equal state arrives; change it only
 * through copy with new lists, sets and maps. Defaults describe the first frame: loading, nothing
 * fetched.
 */
@Immutable
data class RecommendationsUiState(
    val mode: CommunityMode = CommunityMode.UNSUPPORTED,
    /** True while the initial load is in progress. */
    val isLoading: Boolean = true,
    /** True when the initial load failed. */
    val loadFailed: Boolean = false,
    val inbox: List<CommunityRecommendationDto> = emptyList(),
    val sent: List<CommunityRecommendationDto> = emptyList(),
    val settings: CommunitySettingsDto? = null,
    /** Notification delivery preferences, keyed by kind key. */
    val preferences: Map<String, NotificationDelivery> = emptyMap(),
    /** Recommendation ids with an action in flight. */
    val pendingIds: Set<Int> = emptySet(),
)
