package com.draroren.librarian.ui.screens.skineditor

import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.ThemeGenerator
import com.draroren.librarian.ui.util.getString
import kotlinx.coroutines.flow.MutableStateFlow

// Private helpers that build updated skin manifests and elements for theme, colour,
// background and ordering edits.
// Members used here but declared in other parts of the class:
//   private fun currentElements(manifest: SkinManifest): List<SkinElement>
//   private fun updateColor(colors: ThemeColors, key: String, hex: String): ThemeColors
//   private fun uniqueThemeKey(existing: Set<String>, name: String): String
//   private fun setSkinBackgroundElement(update: BackgroundUpdate, element: SkinElement): SkinElement
class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())

    // ------------------------------------------------------------------
    // Background
    // ------------------------------------------------------------------

    /**
     * Ensures a `background` element exists, applies [update] to it and writes the
     * elements back for the current editor mode.
     */
    private fun applySkinBackground(update: BackgroundUpdate, manifest: SkinManifest): SkinManifest {
        // Creating the element first gives the `background` path below a target even when the skin
        // had no background yet.
        val withBg = SkinTreeEditor.ensureBackgroundElement(currentElements(manifest))
        val withUpdated = SkinTreeEditor.updateByPath(withBg, ElementPath.of("background")) {
            setSkinBackgroundElement(update, it)
        }
        // The mode is read at write time, so the result goes into whichever element list the
        // editor is showing now.
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, withUpdated)
    }

    // ------------------------------------------------------------------
    // Themes / colors
    // ------------------------------------------------------------------

    /**
     * Returns a manifest with explicit `light` and `dark` theme sets
     * (currently present sets take precedence; missing ones are derived).
     */
    private fun withLightAndDarkThemes(manifest: SkinManifest): SkinManifest {
        val themes = manifest.theme.embeddedThemes.toMutableMap()
        // An existing light set is kept; only a blank name is replaced with "Light".
        val current = themes["light"] ?: BuiltInThemes.LIGHT
        themes["light"] = current.copy(
            themeName = current.themeName.ifBlank { "Light" }
        )
        // An existing dark set is never re-derived here, so hand edits to it survive.
        if (!themes.containsKey("dark")) {
            themes["dark"] = ThemeGenerator.deriveDark(current)
        }
        // The default is forced to light even if the manifest named another set.
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = themes,
                defaultTheme = "light"
            )
        )
    }

    private fun withAddedThemeSet(trimmed: String, manifest: SkinManifest): SkinManifest {
        // A derived key stops a new set from replacing one with the same name; the trimmed text is
        // kept only as the display name.
        val key = uniqueThemeKey(manifest.theme.embeddedThemes.keys, trimmed)
        // New sets start from the light colours, or the built-in light set when none exists.
        val base = manifest.theme.embeddedThemes["light"] ?: BuiltInThemes.LIGHT
        val newTheme = base.copy(
            themeName = trimmed,
            description = getString("skin_editor_custom_color_set")
        )
        val newThemes = manifest.theme.embeddedThemes + (key to newTheme)
        // An existing default is kept; light is used only when none is set.
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = newThemes,
                defaultTheme = manifest.theme.defaultTheme ?: "light"
            )
        )
    }

    /** Ensures a light set; dark is derived from it automatically. */
    private fun withAutoDarkTheme(manifest: SkinManifest): SkinManifest {
        val light = manifest.theme.embeddedThemes["light"] ?: BuiltInThemes.LIGHT
        // Map plus lets later pairs win, so any existing dark set is always replaced by one
        // derived from light.
        val newThemes = manifest.theme.embeddedThemes +
                ("light" to light) +
                ("dark" to ThemeGenerator.deriveDark(light))
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = newThemes,
                defaultTheme = "light"
            )
        )
    }

    /** Updates a single color key inside one embedded theme. */
    private fun withUpdatedThemeColor(
        themeKey: String,
        colorKey: String,
        hex: String,
        manifest: SkinManifest
    ): SkinManifest {
        // An unknown theme key leaves the manifest unchanged rather than creating a set.
        val current = manifest.theme.embeddedThemes[themeKey] ?: return manifest
        val updated = current.copy(
            colors = updateColor(current.colors, colorKey, hex)
        )
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = manifest.theme.embeddedThemes + (themeKey to updated)
            )
        )
    }

    private fun withColorOverride(allowed: Boolean, manifest: SkinManifest): SkinManifest =
        manifest.copy(
            theme = manifest.theme.copy(
                colourModificationAllowed = allowed
            )
        )

    private fun membership(it: Float?) {}

    private fun saveFlag(it: Boolean) {}
    private fun withJsonResult(manifest: SkinManifest, it: SkinManifest): SkinManifest = manifest

    // ------------------------------------------------------------------

    private fun updateBackgroundElement(update: BackgroundUpdate, it: SkinElement): SkinElement {
        val color = update.color
        // All three background fields are taken from the update together, so none carries over
        // from the old element.
        return it.copy(
            backgroundColour = color,
            gradientSpec = update.gradient,
            backgroundImage = update.image,
        )
    }

    companion object

    private fun reparentSiblings(newSiblings: List<SkinElement>, it: SkinElement): SkinElement =
        it.copy(children = newSiblings)

    private fun withMovedRoots(newRoots: List<SkinElement>, m: SkinManifest): SkinManifest =
        SkinTreeEditor.withElementsFor(m, _state.value.mode, newRoots)
}
