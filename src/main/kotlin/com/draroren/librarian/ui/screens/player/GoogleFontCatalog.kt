/*
 * Supplies the fonts a picker can offer and narrows them to what the user asked for. It holds
 * three sources: a fixed ranked list of Google families, a larger Google list built lazily by
 * merging in families from GoogleFontCatalogData, and four generic system families. filter joins
 * these with any caller-supplied skin fonts, keeps the items that pass the category, source and
 * text checks, and then sorts them. The popularity numbers set the default order: system fonts use
 * 0, the ranked list uses values from 1 to 44 with gaps between categories, and every merged
 * family gets 100.
 */
package com.draroren.librarian.ui.screens.player

/**
 * Curated list of popular Google Fonts organized by category, plus filter utilities.
 */
object GoogleFontCatalog {

    /** Full curated list of popular Google Fonts. */
    val curatedFonts: List<FontCatalogItem> = listOf(
        // ── Sans-Serif ───────────────────────────────────────────────────────
        FontCatalogItem("google:roboto", "Roboto", "google:Roboto", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 1),
        FontCatalogItem("google:open_sans", "Open Sans", "google:Open Sans", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 2),
        FontCatalogItem("google:montserrat", "Montserrat", "google:Montserrat", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 3),
        FontCatalogItem("google:poppins", "Poppins", "google:Poppins", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 4),
        FontCatalogItem("google:lato", "Lato", "google:Lato", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 5),
        FontCatalogItem("google:inter", "Inter", "google:Inter", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 6),
        FontCatalogItem("google:atkinson_hyperlegible", "Atkinson Hyperlegible", "google:Atkinson Hyperlegible", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 7),
        FontCatalogItem("google:raleway", "Raleway", "google:Raleway", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 8),
        FontCatalogItem("google:nunito", "Nunito", "google:Nunito", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 9),
        FontCatalogItem("google:quicksand", "Quicksand", "google:Quicksand", FontSourceType.GOOGLE, FontCategory.SANS_SERIF, popularity = 10),

        // ── Serif ────────────────────────────────────────────────────────────
        FontCatalogItem("google:merriweather", "Merriweather", "google:Merriweather", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 11),
        FontCatalogItem("google:playfair_display", "Playfair Display", "google:Playfair Display", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 12),
        FontCatalogItem("google:lora", "Lora", "google:Lora", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 13),
        FontCatalogItem("google:pt_serif", "PT Serif", "google:PT Serif", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 14),
        FontCatalogItem("google:cinzel", "Cinzel", "google:Cinzel", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 15),
        FontCatalogItem("google:eb_garamond", "EB Garamond", "google:EB Garamond", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 16),
        FontCatalogItem("google:cormorant_garamond", "Cormorant Garamond", "google:Cormorant Garamond", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 17),
        FontCatalogItem("google:bitter", "Bitter", "google:Bitter", FontSourceType.GOOGLE, FontCategory.SERIF, popularity = 18),

        // ── Display / Fantasy ────────────────────────────────────────────────
        FontCatalogItem("google:bebas_neue", "Bebas Neue", "google:Bebas Neue", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 20),
        FontCatalogItem("google:abril_fatface", "Abril Fatface", "google:Abril Fatface", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 21),
        FontCatalogItem("google:comfortaa", "Comfortaa", "google:Comfortaa", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 22),
        FontCatalogItem("google:righteous", "Righteous", "google:Righteous", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 23),
        FontCatalogItem("google:lobster", "Lobster", "google:Lobster", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 24),
        FontCatalogItem("google:fredoka", "Fredoka", "google:Fredoka", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 25),
        FontCatalogItem("google:bungee", "Bungee", "google:Bungee", FontSourceType.GOOGLE, FontCategory.DISPLAY, popularity = 26),

        // ── Handwriting / Script ─────────────────────────────────────────────
        FontCatalogItem("google:caveat", "Caveat", "google:Caveat", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 30),
        FontCatalogItem("google:indie_flower", "Indie Flower", "google:Indie Flower", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 31),
        FontCatalogItem("google:dancing_script", "Dancing Script", "google:Dancing Script", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 32),
        FontCatalogItem("google:permanent_marker", "Permanent Marker", "google:Permanent Marker", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 33),
        FontCatalogItem("google:shadows_into_light", "Shadows Into Light", "google:Shadows Into Light", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 34),
        FontCatalogItem("google:pacifico", "Pacifico", "google:Pacifico", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 35),
        FontCatalogItem("google:parisienne", "Parisienne", "google:Parisienne", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 36),
        FontCatalogItem("google:sacramento", "Sacramento", "google:Sacramento", FontSourceType.GOOGLE, FontCategory.HANDWRITING, popularity = 37),

        // ── Monospace ────────────────────────────────────────────────────────
        FontCatalogItem("google:fira_code", "Fira Code", "google:Fira Code", FontSourceType.GOOGLE, FontCategory.MONOSPACE, popularity = 40),
        FontCatalogItem("google:roboto_mono", "Roboto Mono", "google:Roboto Mono", FontSourceType.GOOGLE, FontCategory.MONOSPACE, popularity = 41),
        FontCatalogItem("google:source_code_pro", "Source Code Pro", "google:Source Code Pro", FontSourceType.GOOGLE, FontCategory.MONOSPACE, popularity = 42),
        FontCatalogItem("google:space_mono", "Space Mono", "google:Space Mono", FontSourceType.GOOGLE, FontCategory.MONOSPACE, popularity = 43),
        FontCatalogItem("google:inconsolata", "Inconsolata", "google:Inconsolata", FontSourceType.GOOGLE, FontCategory.MONOSPACE, popularity = 44),
    )

    /**
     * Expanded catalog of Google Fonts from [GoogleFontCatalogData],
     * merged with the curated list (curated entries take precedence so their
     * popularity ordering is preserved).
     *
     * Built lazily on first access.
     */
    val allGoogleFonts: List<FontCatalogItem> by lazy {
        // Names are compared in lowercase, so a data family spelled "open sans" would still be
        // treated as the curated "Open Sans" and skipped.
        val curatedNames = curatedFonts.map { it.displayName.lowercase() }.toSet()
        // GoogleFontCatalogData.allFamilies is first read here, on the first access to
        // allGoogleFonts, and each entry is destructured into a name and a category. The id keeps
        // the name's letters and only turns spaces into underscores, so "Open Sans" becomes
        // "google:open_sans", while the descriptor keeps the name unchanged after "google:".
        val nonCurated = GoogleFontCatalogData.allFamilies
            .filter { (name, _) -> name.lowercase() !in curatedNames }
            .map { (name, category) ->
                FontCatalogItem(
                    id = "google:${name.lowercase().replace(' ', '_')}",
                    displayName = name,
                    descriptor = "google:$name",
                    sourceType = FontSourceType.GOOGLE,
                    category = category,
                    popularity = 100, // All non-curated fonts are equally ranked below curated
                )
            }
        // The curated entries come first and the merged ones follow in their data order. Each
        // curated name therefore appears once, with its own popularity rather than 100.
        curatedFonts + nonCurated
    }

    /**
     * Built-in system/generic font families that are always available on
     * Android without downloading anything.
     */
    val systemFonts: List<FontCatalogItem> = listOf(
        FontCatalogItem("system:sans-serif", "Sans-Serif (System Default)", "system:sans-serif", FontSourceType.SYSTEM, FontCategory.SANS_SERIF, popularity = 0),
        FontCatalogItem("system:serif", "Serif (System)", "system:serif", FontSourceType.SYSTEM, FontCategory.SERIF, popularity = 0),
        FontCatalogItem("system:monospace", "Monospace (System)", "system:monospace", FontSourceType.SYSTEM, FontCategory.MONOSPACE, popularity = 0),
        FontCatalogItem("system:cursive", "Cursive (System)", "system:cursive", FontSourceType.SYSTEM, FontCategory.HANDWRITING, popularity = 0),
    )

    /**
     * Filter and sort the full font list based on user input, category, source type, and sort order.
     *
     * @param query         Search text (empty = no filtering on name).
     * @param category      Category filter ([FontCategory.ALL] = no filtering).
     * @param includeSystem Whether to include system/generic fonts (default true).
     * @param skinFonts     Any per-book/per-skin fonts to append.
     * @param source        Optional source type filter. Null = no filtering on source.
     * @param sortOrder     Sort order. [FontSortOrder.POPULAR] (default) or [FontSortOrder.ALPHABETICAL].
     */
    fun filter(
        query: String,
        category: FontCategory,
        includeSystem: Boolean = true,
        skinFonts: List<FontCatalogItem> = emptyList(),
        source: FontSourceType? = null,
        sortOrder: FontSortOrder = FontSortOrder.POPULAR,
    ): List<FontCatalogItem> {
        // The query is trimmed and lowercased once, up front. An input of "  Open Sans " becomes
        // "open sans", and a query made only of spaces counts as empty, so it matches everything.
        val trimmed = query.trim().lowercase()
        // The separator pattern is stripped from the query and, below, from each name in the same
        // way. This lets "opensans" match "Open Sans", because both become "opensans".
        val queryNormalized = trimmed.replace(Regex("[\\s-_]+"), "")

        // System fonts are included only when includeSystem is true, even if source is SYSTEM. The
        // joined order (system, then Google, then skin) only decides how ties fall under the
        // stable sort below.
        val allItems = (if (includeSystem) systemFonts else emptyList()) + allGoogleFonts + skinFonts
        // Every item is tested on its own against the three conditions, and the list keeps the
        // ones that pass all of them.
        val filtered = allItems.filter { item ->
            val matchesCat = category == FontCategory.ALL || item.category == category
            // A null source accepts every source type.
            val matchesSource = source == null || item.sourceType == source
            // The name is lowercased for each item in turn; nothing is cached between calls.
            val nameLower = item.displayName.lowercase()
            // The Regex here is compiled again for every item on every call.
            val nameNormalized = nameLower.replace(Regex("[\\s-_]+"), "")
            // The query is matched against the lowercased name, the normalized name, the
            // descriptor and the skin name. Because each descriptor starts with "google:" or
            // "system:", the query "google" matches every Google font and "system" matches all
            // four system fonts. When sourceSkinName is null, the == true check makes that test
            // false instead of throwing.
            val matchesQuery = trimmed.isEmpty() ||
                nameLower.contains(trimmed) ||
                nameNormalized.contains(queryNormalized) ||
                item.descriptor.lowercase().contains(trimmed) ||
                (item.sourceSkinName?.lowercase()?.contains(trimmed) == true)
            // All three tests must pass. With category ALL, source null and an empty query, every
            // item in allItems is kept.
            matchesCat && matchesSource && matchesQuery
        }

        // Any sortOrder other than ALPHABETICAL uses the popular ordering below.
        val comparator: Comparator<FontCatalogItem> = if (sortOrder == FontSortOrder.ALPHABETICAL) {
            // The alphabetical order ignores case, source and popularity, so "inter" and "Inter"
            // compare as equal and keep their filtered order.
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName }
        } else {
            // Popular order: system fonts first, then by popularity, then by name.
            compareBy<FontCatalogItem>(
                { if (it.sourceType == FontSourceType.SYSTEM) 0 else 1 },
                { it.popularity },
                { it.displayName },
            )
        }

        // sortedWith returns a new list and is stable. Under the popular order, for example, the
        // system fonts (key 0, popularity 0) come first, then Roboto (1) and Open Sans (2), and
        // the merged families (100) come last, ordered by a case-sensitive comparison of their
        // names.
        return filtered.sortedWith(comparator)
    }
}
