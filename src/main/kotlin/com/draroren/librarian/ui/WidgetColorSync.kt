package com.draroren.librarian.ui

import kotlinx.coroutines.flow.first

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import com.draroren.librarian.util.Platform
import com.draroren.librarian.util.PlatformType

/**
 * Persists the active skin's colors into [AppSettings.widgetSettings]
 * so the widget paints with the installed skin's palette.
 *
 * No-op when:
 *  - not Android
 *  - the skin isn't ready yet
 *  - a [previewedSkinId] / [previewedThemeSelection] is set (the widget
 *    should stay on the installed skin, not the previewed one)
 *  - the persisted values already match
 */
internal suspend fun syncWidgetColors(
    skinReady: Boolean,
    previewedSkinId: String?,
    previewedThemeSelection: SkinBrowserPreview.ThemeSelection?,
    settingsManager: SettingsManager,
    widgetPrimaryHex: String,
    widgetOnPrimaryHex: String,
    widgetColorVariants: List<Pair<String, String>>,
) {
    if (Platform.current != PlatformType.ANDROID) {
        return
    }
    if (!skinReady || previewedSkinId != null || previewedThemeSelection != null) {
        return
    }
    // Reads a single settings snapshot; this suspends until the settings flow emits once.
    val current = settingsManager.settings.first().widgetSettings
    // Index 0 is the light variant and index 1 the dark one, each as a (primary, onPrimary) pair.
    // A list shorter than two throws IndexOutOfBoundsException.
    val lightVariant = widgetColorVariants[0]
    val darkVariant = widgetColorVariants[1]
    val matches = current.skinPrimaryHex == widgetPrimaryHex &&
        current.skinOnPrimaryHex == widgetOnPrimaryHex &&
        current.skinLightPrimaryHex == lightVariant.first &&
        current.skinLightOnPrimaryHex == lightVariant.second &&
        current.skinDarkPrimaryHex == darkVariant.first &&
        current.skinDarkOnPrimaryHex == darkVariant.second
    // Skipping an unchanged write avoids a redundant settings update every time this runs.
    if (matches) return
    // The copy keeps every other widget setting exactly as read above.
    settingsManager.updateWidgetSettings(
        current.copy(
            skinPrimaryHex = widgetPrimaryHex,
            skinOnPrimaryHex = widgetOnPrimaryHex,
            skinLightPrimaryHex = lightVariant.first,
            skinLightOnPrimaryHex = lightVariant.second,
            skinDarkPrimaryHex = darkVariant.first,
            skinDarkOnPrimaryHex = darkVariant.second,
        ),
    )
}
