/*
 * Holds the player screen's UI settings as one serializable record. Most choices are stored as
 * enum constant names in strings and turned into typed enums only when a getter calls valueOf.
 * Stored data should pass through migrateNavigationSettings before getLandscapeNavPosition is
 * read, because the deprecated nav flags are otherwise never folded into landscapeNavPosition.
 * toPlayerCustomization copies the progress, secondary-control and gesture fields into a
 * PlayerCustomization. The companion object builds the preset records for each UIConfigurationSet.
 */
package com.draroren.librarian.domain.ui

import com.draroren.librarian.domain.settings.PlayerCustomization
import com.draroren.librarian.domain.settings.ProgressOverlayDirection
import com.draroren.librarian.util.getPlatformName
import kotlinx.serialization.Serializable

/**
 * Complete UI configuration for the player
 */
@Serializable
data class PlayerUIConfiguration(
    val configurationSet: String = "MAXIMALIST",
    val customGroupName: String? = null,

    // Cover Image
    val coverImageMode: String = "NORMAL",
    val coverImageSize: String = "NORMAL",
    val backgroundOverlayStyle: String = "PARTIAL_OPACITY_WHITE",

    // Title Bar
    val showBookTitle: Boolean = false,
    val scrollLongTitles: Boolean = true,
    val titleBarButtons: List<String> = emptyList(),

    // Colors
    val customColorTheme: CustomColorTheme = CustomColorTheme(),
    val useSystemColorPalette: Boolean = true,
    val systemColorPalette: String = "DEFAULT",

    // Visual Style
    val largeButtons: Boolean = false,
    val useRoundedCorners: Boolean = true,
    val compactLayout: Boolean = false,

    // === Progress Display (from PlayerCustomization) ===
    val showProgressAboveCover: Boolean = true,
    val showChapterInfo: Boolean = true,
    val showSpeedButton: Boolean = true,
    val showBookmarkButton: Boolean = true,
    val showTimeRemaining: Boolean = true,
    val compactProgressText: Boolean = false,
    val showFullProgressBar: Boolean = true,
    val showProgressOverlay: Boolean = false,
    val progressOverlayDirection: String = "HORIZONTAL",
    val progressOverlayOpacity: Float = 0.6f,
    val progressOverlayHideCover: Boolean = false,
    val progressOverlayBorderOnly: Boolean = false,

    // === Secondary Controls (from PlayerCustomization) ===
    val showSecondaryControls: Boolean = true,
    val showSkip10Seconds: Boolean = false,
    val showSkip1Minute: Boolean = false,
    val showSkip10Minutes: Boolean = true,

    // === Gesture Controls (from PlayerCustomization) ===
    val enableSwipeGestures: Boolean = true,

    // === Tab Bar ===
    val landscapeNavPosition: String = "LEFT",
    val portraitNavVisibility: String = "SHOW",

    // === Top App Bar ===
    val showTopAppBarInLandscape: Boolean = false,

    // === Deprecated — kept for migration ===
    @Deprecated("Use landscapeNavPosition instead")
    val hideNavTabs: Boolean = false,
    @Deprecated("Use landscapeNavPosition instead")
    val navBarOnRightInLandscape: Boolean = false,

    // === Legacy ===
    val showProgressBar: Boolean = true,
    val showChapterProgress: Boolean = true,
    val showSpeedDisplay: Boolean = true
) {
    /**
     * Migrate old boolean-based nav bar settings to the new enum.
     */
    fun migrateNavigationSettings(): PlayerUIConfiguration {
        // If both deprecated flags are false, the same instance is returned unchanged, so no copy
        // is made for data that needs no migration.
        @Suppress("DEPRECATION")
        if (!hideNavTabs && !navBarOnRightInLandscape) return this
        // hideNavTabs is checked first, so when both flags are true the result is HIDDEN and the
        // right-side flag is dropped.
        val newPosition = when {
            @Suppress("DEPRECATION")
            hideNavTabs -> LandscapeNavPosition.HIDDEN
            @Suppress("DEPRECATION")
            navBarOnRightInLandscape -> LandscapeNavPosition.RIGHT
            else -> LandscapeNavPosition.LEFT
        }
        // Both deprecated flags are cleared in the copy, so calling this again on the result hits
        // the early return. For example, hideNavTabs = true gives landscapeNavPosition = "HIDDEN"
        // with both flags false.
        @Suppress("DEPRECATION")
        return copy(
            landscapeNavPosition = newPosition.name,
            hideNavTabs = false,
            navBarOnRightInLandscape = false
        )
    }

    /** Get typed enum values */
    fun getConfigurationSet(): UIConfigurationSet =
        UIConfigurationSet.valueOf(configurationSet)

    // Like the other typed getters, valueOf throws IllegalArgumentException for any string that
    // does not exactly match a constant name, case included. The stored strings must therefore
    // hold real constant names.
    fun getCoverImageMode(): CoverImageMode =
        CoverImageMode.valueOf(coverImageMode)

    fun getCoverImageSize(): CoverImageSize =
        CoverImageSize.valueOf(coverImageSize)

    fun getBackgroundOverlayStyle(): BackgroundOverlayStyle =
        BackgroundOverlayStyle.valueOf(backgroundOverlayStyle)

    /** Get landscape nav position with platform validation (BOTTOM → LEFT on non-desktop) */
    fun getLandscapeNavPosition(): LandscapeNavPosition {
        // An unknown stored name throws here before the platform check runs.
        val position = LandscapeNavPosition.valueOf(landscapeNavPosition)
        // BOTTOM landscape is only supported on desktop
        if (position == LandscapeNavPosition.BOTTOM && getPlatformName() != "desktop") {
            // Only the returned value is adjusted: a stored "BOTTOM" reads as LEFT when
            // getPlatformName is not "desktop", but the field keeps "BOTTOM". It reads as BOTTOM
            // again on desktop.
            return LandscapeNavPosition.LEFT
        }
        return position
    }

    /** Get portrait nav visibility enum */
    fun getPortraitNavVisibility(): PortraitNavVisibility =
        PortraitNavVisibility.valueOf(portraitNavVisibility)

    /** Get title bar configuration */
    val titleBarConfiguration: TitleBarConfiguration
        get() {
            // Unlike the other getters, unknown button names are skipped instead of throwing.
            // Order and duplicates are kept, so ["SETTINGS", "BOGUS", "SETTINGS"] yields two
            // SETTINGS buttons.
            val buttons = titleBarButtons.mapNotNull { buttonName ->
                try {
                    TitleBarButton.valueOf(buttonName)
                } catch (e: Exception) {
                    null
                }
            }
            // A new TitleBarConfiguration is built on every read of this property, so later
            // changes to the list through copy are reflected.
            return TitleBarConfiguration(
                showBookTitle = showBookTitle,
                scrollLongTitles = scrollLongTitles,
                buttons = buttons
            )
        }

    /**
     * Convert to PlayerCustomization.
     * The PlayerCustomization fields are part of PlayerUIConfiguration.
     */
    fun toPlayerCustomization(): PlayerCustomization = PlayerCustomization(
        showProgressAboveCover = showProgressAboveCover,
        showChapterInfo = showChapterInfo,
        showSpeedButton = showSpeedButton,
        showBookmarkButton = showBookmarkButton,
        enableSwipeGestures = enableSwipeGestures,
        showTimeRemaining = showTimeRemaining,
        compactProgressText = compactProgressText,
        showFullProgressBar = showFullProgressBar,
        showProgressOverlay = showProgressOverlay,
        progressOverlayDirection = ProgressOverlayDirection.valueOf(progressOverlayDirection),
        progressOverlayOpacity = progressOverlayOpacity,
        progressOverlayHideCover = progressOverlayHideCover,
        progressOverlayBorderOnly = progressOverlayBorderOnly,
        showSkip10Seconds = showSkip10Seconds,
        showSkip1Minute = showSkip1Minute,
        showSkip10Minutes = showSkip10Minutes,
        showSecondButtonRow = showSecondaryControls
    )

    // Each preset starts from the constructor defaults and overrides only the fields it names.
    // Every field not listed in a preset keeps its default value.
    companion object {
        /**
         * Get preset configurations
         */
        fun getPresetConfiguration(set: UIConfigurationSet): PlayerUIConfiguration {
            // The when covers every UIConfigurationSet constant with no else branch, so a new
            // constant must get a branch here before this compiles.
            return when (set) {
                // The minimalist preset sets the deprecated hideNavTabs flag and leaves
                // landscapeNavPosition at "LEFT". It reads as HIDDEN only after
                // migrateNavigationSettings has run on the result.
                UIConfigurationSet.MINIMALIST -> minimalistConfiguration()
                // The maximalist preset keeps the default nav fields, so it resolves to LEFT in
                // landscape and SHOW in portrait.
                UIConfigurationSet.MAXIMALIST -> maximalistConfiguration()
                // DRIVE_MODE returns the defaults labelled with its own name, so getConfigurationSet
                // on the result reports DRIVE_MODE.
                UIConfigurationSet.DRIVE_MODE -> PlayerUIConfiguration(configurationSet = UIConfigurationSet.DRIVE_MODE.name)
                // CUSTOM returns the plain defaults with only the set name changed, and
                // customGroupName stays null.
                UIConfigurationSet.CUSTOM -> PlayerUIConfiguration(configurationSet = "CUSTOM")
            }
        }

        /**
         * Minimalist preset: Hidden cover, no background, scrolling title, settings button only, nav tabs hidden
         */
        @Suppress("DEPRECATION")
        private fun minimalistConfiguration() = PlayerUIConfiguration(
            configurationSet = "MINIMALIST",
            coverImageMode = "HIDDEN",
            backgroundOverlayStyle = "NONE",
            showBookTitle = true,
            scrollLongTitles = true,
            titleBarButtons = listOf("SETTINGS"),
            largeButtons = false,
            useRoundedCorners = false,
            compactLayout = true,
            showSecondaryControls = false,
            hideNavTabs = true,
            showProgressBar = true,
            showChapterProgress = false,
            showSpeedDisplay = false
        )

        /**
         * Maximalist preset: Normal cover, no background, speed/sleep/bookmarks/chapter buttons, nav tabs visible
         */
        private fun maximalistConfiguration() = PlayerUIConfiguration(
            configurationSet = "MAXIMALIST",
            coverImageMode = "NORMAL",
            backgroundOverlayStyle = "NONE",
            showBookTitle = false,
            scrollLongTitles = true,
            titleBarButtons = listOf("SPEED_SELECTOR", "SLEEP_TIMER", "BOOKMARKS", "CHAPTER_SELECTOR"),
            largeButtons = false,
            useRoundedCorners = true,
            compactLayout = false,
            showSecondaryControls = true,
            showProgressBar = true,
            showChapterProgress = true,
            showSpeedDisplay = true
        )
    }
}
