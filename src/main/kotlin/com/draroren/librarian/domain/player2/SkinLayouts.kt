package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * The Drive-Mode lists default to null, so data without them still decodes.
 */
@Serializable
data class SkinLayouts(
    val portrait: List<SkinElement>,
    val landscape: List<SkinElement>,
    /** Optional Drive-Mode portrait variant. */
    val drivePortrait: List<SkinElement>? = null,
    /** Optional Drive-Mode landscape variant. */
    val driveLandscape: List<SkinElement>? = null,
)
