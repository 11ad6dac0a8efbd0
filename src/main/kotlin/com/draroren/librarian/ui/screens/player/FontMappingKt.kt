@file:JvmName("FontMappingKt")

package com.draroren.librarian.ui.screens.player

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
