package com.draroren.librarian.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draroren.librarian.domain.settings.ColorPalette

/**
 * Tracks a temporary skin-browser preview so the shell can theme another installed skin
 * without mutating the persisted settings record.
 *
 * This is a process-wide holder the shell observes. It is only non-null while a skin is being
 * previewed from the Skins screen.
 *
 * Also carries the non-persisted theme-browser draft so nested Theme Browser screens
 * can observe the same active-theme overrides.
 *
 * A single navigation callback lets the shell reroute a navigation action through its own handler.
 */
object SkinBrowserPreview {
    /** Which navigation story currently owns the temporary skin preview state. */
    private enum class Owner {
        /** The Skins screen owns the preview and can clean it up on exit. */
        BROWSER,

        /** A descendant Theme Browser owns the preview. */
        THEME_BROWSER,
    }

    /** The previewed skin's stable id, or null when no browser preview is active. */
    var skinId: String? by mutableStateOf(null)
        private set

    /** The temporary theme-browser draft, or null when none is being previewed. */
    var themeSelection: ThemeSelection? by mutableStateOf(null)
        private set

    /** Which surface currently owns the preview, so exit cleanup only clears its own state. */
    private var owner: Owner? by mutableStateOf(null)

    /** Reroutes navigation through the registered shell handler, or null when none is registered. */
    private var navigationHandler: ((() -> Unit) -> Unit)? = null

    /** Activate a preview for the given skin id. */
    fun select(skinId: String) {
        // Switching to a different skin drops the old draft, but rebinding the same skin keeps it.
        if (this.skinId != skinId) themeSelection = null
        // The comparison must run before this assignment, or the draft would never be dropped.
        this.skinId = skinId
        owner = Owner.BROWSER
    }

    /** Sets the theme-browser draft for the current preview. */
    fun selectTheme(selection: ThemeSelection) {
        themeSelection = selection
    }

    /** Hand an active skins-preview to the theme-browser owner. */
    fun enterThemeBrowser() {
        // This does nothing without an active skin, so an owner is never set while skinId is null.
        if (skinId != null) owner = Owner.THEME_BROWSER
    }

    /** Reclaim an active skins-preview for the skins-browser owner. */
    fun returnToSkinBrowser() {
        if (skinId != null) owner = Owner.BROWSER
    }

    /** Clear only the preview that the skins-browser owns; a theme-browser preview remains. */
    fun clearIfOwnedByBrowser() {
        // A preview handed to the theme browser survives the skins screen leaving, so nested
        // screens keep the same theme.
        if (owner == Owner.BROWSER) clear()
    }

    /** Clear only a preview transferred to the theme-browser owner. */
    fun clearIfOwnedByThemeBrowser() {
        if (owner == Owner.THEME_BROWSER) clear()
    }

    /** Drop the preview, restoring the persisted active skin. */
    fun clear() {
        // All three are reset together, so a null owner always means no preview.
        skinId = null
        themeSelection = null
        owner = null
    }

    /** Register the shell's navigation handler. */
    fun registerNavigationHandler(handler: (() -> Unit) -> Unit) {
        navigationHandler = handler
    }

    /** Remove the handler only if it is the one currently registered. */
    fun unregisterNavigationHandler(handler: (() -> Unit) -> Unit) {
        // The identity check lets a stale owner unregister late without removing a newer handler
        // registered after it.
        if (navigationHandler === handler) navigationHandler = null
    }

    /** Run a navigation command, letting a registered navigation handler own it. */
    fun navigateOrRun(navigation: () -> Unit) {
        // Handler invocation returns Unit, never null, so the elvis only runs navigation directly
        // when no handler is registered. A registered handler receives the command and decides
        // when, or whether, it runs.
        navigationHandler?.invoke(navigation) ?: navigation()
    }

    /** Non-persisted overrides currently being previewed from the theme browser. */
    data class ThemeSelection(
        val palette: ColorPalette,
        val activeThemeId: String?,
        val analyticsId: String,
    )
}
