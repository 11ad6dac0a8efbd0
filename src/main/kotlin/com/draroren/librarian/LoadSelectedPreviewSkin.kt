/*
 * Loads the preview skin for the currently selected theme name, and throws NullPointerException if
 * activeSkinDir is null.
 */
package com.draroren.librarian

import androidx.compose.runtime.MutableState
import java.nio.file.Path

private fun loadSelectedPreviewSkin(
    activeSkinDir: Path?,
    config: SkinPreviewConfig,
    selectedThemeName: MutableState<String>
): LoadedPreviewSkin =
    loadPreviewSkin(activeSkinDir!!, selectedThemeName.value, config.workspaceRoot)
