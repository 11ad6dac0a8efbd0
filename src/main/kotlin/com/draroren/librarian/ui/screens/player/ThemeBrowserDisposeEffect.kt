/*
 * When this effect is disposed, it calls SkinBrowserPreview.clearIfOwnedByThemeBrowser, so the
 * preview cleanup runs as the composition leaves.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.draroren.librarian.ui.theme.SkinBrowserPreview

private class ThemeBrowserDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        SkinBrowserPreview.clearIfOwnedByThemeBrowser()
    }
}
