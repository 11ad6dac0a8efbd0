package com.draroren.librarian.ui.screens.player

/**
 * Google Fonts families offered beyond the curated list, as (family name, category). A short
 * hand-made list; the picker also accepts any family name typed into its search.
 */
object GoogleFontCatalogData {
    val allFamilies: List<Pair<String, FontCategory>> = listOf(
        "Cabin" to FontCategory.SANS_SERIF,
        "Karla" to FontCategory.SANS_SERIF,
        "Mulish" to FontCategory.SANS_SERIF,
        "Crimson Text" to FontCategory.SERIF,
        "Libre Baskerville" to FontCategory.SERIF,
        "Cormorant Garamond" to FontCategory.SERIF,
        "Bebas Neue" to FontCategory.DISPLAY,
        "Righteous" to FontCategory.DISPLAY,
        "Caveat" to FontCategory.HANDWRITING,
        "Kalam" to FontCategory.HANDWRITING,
        "Inconsolata" to FontCategory.MONOSPACE,
        "IBM Plex Mono" to FontCategory.MONOSPACE,
    )
}
