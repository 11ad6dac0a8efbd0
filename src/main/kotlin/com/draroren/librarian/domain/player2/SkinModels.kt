package com.draroren.librarian.domain.player2

/**
 * Heuristic for a full-card background layer: either the element id names it as a
 * background (`background`, `bg`, `backdrop`, `wallpaper` and common bg prefixes,
 * suffixes and infixes), or it is an image/rectangle anchored at (0, 0) that spans
 * the card (max width or height, or at least 300 x 600).
 */
internal fun isSkinBackgroundElement(element: SkinElement): Boolean {
    val id = element.id.lowercase()
    // "bg" counts only when bounded by "-" or "_", so an id that merely contains those letters is
    // not matched.
    val named = id == "background" || id == "bg" ||
        id == "backdrop" || id == "wallpaper" ||
        id.startsWith("bg-") || id.startsWith("bg_") ||
        id.startsWith("background-") || id.startsWith("background_") ||
        id.endsWith("-bg") || id.endsWith("_bg") ||
        id.contains("-bg-") || id.contains("_bg_")
    // A matching id qualifies regardless of type, position or size.
    if (named) return true

    val atCorner = element.x is FlexibleInt.Value && element.x.value == 0 &&
        element.y is FlexibleInt.Value && element.y.value == 0
    // Max on either axis is enough. Literal sizes need both width >= 300 and height >= 600.
    val maxExtent = element.width is FlexibleInt.Max ||
        element.height is FlexibleInt.Max ||
        (element.width is FlexibleInt.Value &&
            element.width.value >= 300 &&
            element.height is FlexibleInt.Value &&
            element.height.value >= 600)
    return (element.type == "image" || element.type == "rectangle") && atCorner && maxExtent
}
