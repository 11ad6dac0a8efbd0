package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.graphics.Color
import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement

class SkinRenderer(private val theme: ColorTheme?) {

    // ─── Background theming ─────────────────────────────────────────────

    /**
     * Resolve a container element's background color, either from its explicit
     * backgroundColor or from the [ColorTheme] palette entry named by its themeable
     * "backgroundColor" key, after applying the themeable alpha override.
     * A translucent result is blended onto [coverDominantColor], else [parentBackground],
     * else white, so the returned color is always opaque. Returns null when no
     * background is declared.
     */
    private fun resolveContainerBackground(
        element: SkinElement,
        parentBackground: Color?,
        coverDominantColor: Color?,
    ): Color? {
        // 1. Explicit color always wins.
        val declared = element.backgroundColor?.let { parseColor(it) }
            // 2. Otherwise a themeable element may take its background from the theme palette.
            ?: element.themeable?.get("backgroundColor")?.let { themeRef ->
                val t = theme ?: return null
                // The bare returns here leave resolveContainerBackground itself, not just the
                // lambda, because let is inline. A null theme or an unknown palette name therefore
                // means no background at all, and the alpha override is never applied.
                val hex = when (themeRef) {
                    "surface" -> t.colors.surface
                    "accent" -> t.colors.accent
                    "primary" -> t.colors.primary
                    "background" -> t.colors.background
                    "text" -> t.colors.text
                    else -> return null
                }
                parseColor(hex)
            }
        val containerColor = applyBackgroundAlphaOverride(declared, element.themeable) ?: return null
        // Colors with alpha of 0.99 or more count as opaque and are returned unblended, so
        // near-opaque fills skip the blend.
        if (containerColor.alpha >= 0.99f) return containerColor

        // Blend the translucent fill onto the colour behind it.
        val base = coverDominantColor ?: parentBackground ?: Color.White
        // The cover's dominant color takes priority over the parent background as the blend base.
        val a = containerColor.alpha
        // Standard source-over blend per channel. For example, red 1.0 at alpha 0.25 over a base
        // red of 0.2 gives 0.25 × 1.0 + 0.75 × 0.2 = 0.4.
        return Color(
            red = a * containerColor.red + (1f - a) * base.red,
            green = a * containerColor.green + (1f - a) * base.green,
            blue = a * containerColor.blue + (1f - a) * base.blue,
            alpha = 1f,
        )
    }

    /**
     * Resolve an asset path against the skin's install path.
     * A path that already looks like a URI is used as-is unless it starts with "assets/";
     * anything else is placed under [installPath] and given a file:// prefix when needed.
     */
    internal fun resolveAssetPath(path: String, installPath: String): String {
        // Paths under "assets/" always go under installPath, even if they contain "://".
        return when {
            // If it already looks like a URI (file://, content://, android_asset, http, https, etc)
            // treat it as already-resolved and do NOT prepend another prefix.
            !path.startsWith("assets/") && path.contains("://") -> path
            else -> {
                val resolved = "$installPath/$path"
                when {
                    resolved.startsWith("file://") -> resolved
                    resolved.startsWith("http") -> resolved
                    else -> "file://$resolved"
                }
            }
        }
    }

    /**
     * Resolve a SkinElement's asset paths for rendering.
     * Returns the element with customImage, images and contentAnimation replaced by
     * resolved URIs. Does NOT mutate the element.
     */
    internal fun resolveAssetPaths(element: SkinElement, installPath: String): SkinElement {
        // With no theme, the day assets are used.
        val isDarkTheme = theme?.colors?.isDark ?: false
        // In dark mode, prefer the night image if available
        val effectiveImage = if (isDarkTheme) element.nightImage ?: element.customImage else element.customImage
        // The night map replaces the day map whole. Keys missing from nightImages are not filled
        // in from images.
        val effectiveImages = if (isDarkTheme) element.nightImages ?: element.images else element.images
        return element.copy(
            customImage = effectiveImage?.let { resolveAssetPath(it, installPath) },
            images = effectiveImages?.mapValues { resolveAssetPath(it.value, installPath) },
            contentAnimation = element.contentAnimation?.let { resolveTriggerAssetPaths(it, installPath) },
        )
    }

    /**
     * Resolve asset paths in an AnimationTrigger.
     * Resolves lottieFile and imageSequenceFile paths to absolute URIs.
     */
    private fun resolveTriggerAssetPaths(trigger: AnimationTrigger, installPath: String): AnimationTrigger {
        return trigger.copy(
            lottieFile = trigger.lottieFile?.let { resolveAssetPath(it, installPath) },
            imageSequenceFile = trigger.imageSequenceFile?.let { resolveAssetPath(it, installPath) },
        )
    }

    /**
     * Resolve asset paths in all animation definitions.
     */
    internal fun resolveAnimationAssetPaths(
        animations: Map<String, AnimationDefinition>,
        installPath: String,
    ): Map<String, AnimationDefinition> {
        // Keys and non-path fields are kept, and each onStateChange trigger is resolved
        // separately.
        return animations.mapValues { (_, definition) ->
            definition.copy(
                onPress = definition.onPress?.let { resolveTriggerAssetPaths(it, installPath) },
                onRelease = definition.onRelease?.let { resolveTriggerAssetPaths(it, installPath) },
                onShow = definition.onShow?.let { resolveTriggerAssetPaths(it, installPath) },
                onHide = definition.onHide?.let { resolveTriggerAssetPaths(it, installPath) },
                onStateChange = definition.onStateChange?.mapValues { (_, trigger) ->
                    resolveTriggerAssetPaths(trigger, installPath)
                },
                idle = definition.idle?.let { resolveTriggerAssetPaths(it, installPath) },
            )
        }
    }
}
