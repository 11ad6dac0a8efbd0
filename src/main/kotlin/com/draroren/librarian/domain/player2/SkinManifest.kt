package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Schema du manifest d'un skin.
 */
@Serializable
data class SkinManifest(
    val version: String,
    val skinName: String,
    val author: String? = null,
    val description: String? = null,
    val minPlayerVersion: String = "2.0.0",
    val previewImage: String = DEFAULT_PREVIEW_IMAGE,
    val dimensions: SkinDimensions = SkinDimensions(),
    val theme: SkinTheme = SkinTheme(),
    val layout: SkinLayouts,
    val secondaryScreens: List<SecondaryScreen> = emptyList(),
    val fonts: List<FontDefinition> = emptyList(),
    val appTypography: AppTypographyConfig? = null,
    val animations: Map<String, AnimationDefinition> = emptyMap(),
    val playerTitle: String? = null,
    val driveMode: DriveModeConfig = DriveModeConfig(),
    val jumpLock: JumpLockConfig = JumpLockConfig(),
    val sleepTimer: SleepTimerConfig = SleepTimerConfig(),
    val skinRules: List<SkinRule> = emptyList(),
    /**
     * Statut du skin. `"release"` par défaut.
     */
    val status: String = "release",
) {
    /** Constantes globales du format de skin. */
    companion object {
        /** Nom par défaut de l'image d'aperçu du skin. */
        const val DEFAULT_PREVIEW_IMAGE = "preview.png"
    }
}
