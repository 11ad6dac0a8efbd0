package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

/** Response holding a list of contribution status items. */
@Serializable
internal data class ContributionListResponse(
    val data: List<ContributionStatusItem>,
)
