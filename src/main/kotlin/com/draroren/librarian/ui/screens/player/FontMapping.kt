package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.text.font.FontFamily

import com.draroren.librarian.util.Platform
import com.draroren.librarian.util.PlatformType

/**
 * Centralized font mapping for cross-platform font rendering.
 *
 * This ensures consistent font rendering across Android, iOS, and Desktop platforms
 * by providing a single source of truth for font family mappings.
 */
object FontMapping {

    /**
     * Get a Compose FontFamily for a given font family string.
     *
     * @param fontFamily The font family name from the catalog (e.g., "Serif", "Sans-Serif", "Monospace")
     * @return The corresponding Compose FontFamily
     */
    fun getFontFamily(fontFamily: String?): FontFamily {
        // Lowercased first, so matching ignores case; null skips lowercasing and reaches Default.
        // Only whole names match: "Times" gives Serif, "Times Bold" gives Default.
        return when (fontFamily?.lowercase()) {
            "serif", "georgia", "times new roman", "times" -> FontFamily.Serif
            "sans-serif", "sans", "helvetica", "arial", "roboto", "san francisco" -> FontFamily.SansSerif
            "monospace", "mono", "courier", "courier new", "consolas", "menlo" -> FontFamily.Monospace
            "cursive", "comic sans", "comic sans ms", "bradley hand" -> FontFamily.Cursive
            "default", null -> FontFamily.Default
            else -> FontFamily.Default // Fallback for unknown font families
        }
    }

    /**
     * Get the platform-specific system font equivalent for a given font name.
     *
     * @param fontFamily The font family name from the catalog
     * @return Platform-specific font family string
     */
    fun getPlatformFontFamily(fontFamily: String): String {
        // There is no else branch, so every PlatformType needs a case here; a new platform fails
        // to compile until one is added.
        return when (Platform.current) {
            PlatformType.ANDROID -> getAndroidFont(fontFamily)
            PlatformType.IOS -> getIOSFont(fontFamily)
            PlatformType.DESKTOP -> getDesktopFont(fontFamily)
        }
    }

    /**
     * Get Android/Material 3 system font equivalent.
     */
    private fun getAndroidFont(fontFamily: String): String {
        // Unlisted names, such as "georgia" or "arial", all return "sans-serif".
        return when (fontFamily.lowercase()) {
            "serif" -> "serif"
            "sans-serif" -> "sans-serif"
            "monospace" -> "monospace"
            "cursive" -> "cursive"
            "roboto" -> "sans-serif"  // Roboto is Android's default sans-serif
            "sans" -> "sans-serif"
            "mono" -> "monospace"
            else -> "sans-serif"  // Default to sans-serif
        }
    }

    /**
     * Get iOS system font equivalent.
     */
    private fun getIOSFont(fontFamily: String): String {
        // Only "helvetica" maps to "Helvetica Neue"; "sans-serif" and any unknown name both give
        // "San Francisco".
        return when (fontFamily.lowercase()) {
            "serif" -> "Times New Roman"
            "helvetica" -> "Helvetica Neue"
            "monospace", "mono" -> "Menlo"
            "cursive" -> "Bradley Hand"
            "roboto", "sans", "sans-serif" -> "San Francisco"  // iOS default
            else -> "San Francisco"  // iOS default
        }
    }

    /**
     * Get Desktop (JVM) system font equivalent.
     */
    private fun getDesktopFont(fontFamily: String): String {
        // "serif" comes back as "Serif"; every sans alias and any unknown name gives "Arial".
        return when (fontFamily.lowercase()) {
            "serif" -> "Serif"
            "sans-serif" -> "Arial"
            "monospace" -> "Courier New"
            "cursive" -> "Comic Sans MS"
            "roboto" -> "Arial"
            "sans" -> "Arial"
            "mono" -> "Courier New"
            else -> "Arial"  // Default desktop sans-serif
        }
    }

}

/**
 * Resolve which font family string to use for a text element given the layered
 * override hierarchy.
 *
 * Title elements prefer [titleFontOverride] before falling back to the element's
 * own font family, then the app-wide override, then the app typography font.
 */
internal fun resolveEffectiveFontFamily(
    isTitle: Boolean,
    elementFontFamily: String?,
    titleFontOverride: String?,
    appFontOverride: String?,
    appTypographyFont: String?,
): String? {
    return if (isTitle) {
        // A title override beats the element's own font: ("A", "B", ...) resolves to "A".
        titleFontOverride ?: elementFontFamily ?: appFontOverride ?: appTypographyFont
    } else {
        // Non-title elements ignore titleFontOverride; when every source is null the result is
        // null.
        elementFontFamily ?: appFontOverride ?: appTypographyFont
    }
}

/**
 * A text element counts as a title when its id, data binding or text format
 * refers to the book title.
 */
internal fun isTitleElement(
    id: String?,
    dataBinding: String? = null,
    textFormat: String? = null,
): Boolean =
    id == "title" ||
        id == "book-title" ||
        id == "drive-book-title" ||
        dataBinding == "book.title" ||
        textFormat?.contains("{bookTitle}") == true ||
        textFormat?.contains("{title}") == true
