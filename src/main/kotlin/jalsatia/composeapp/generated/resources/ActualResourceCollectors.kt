/*
 * Builds maps keyed by string from Compose resource objects and exposes them as read-only
 * extension properties on Res. Each map is built lazily on first read, so the drawable and font
 * collectors, which are handed the map to fill, run only then. Every later read through a getter
 * returns that same cached map.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package jalsatia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@Suppress("unused", "UNUSED_PARAMETER")
private val allDrawableResourcesDelegate by lazy {
    // The lazy block runs once, under lazy's default synchronized mode, so concurrent first reads
    // still fill the map a single time.
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

@Suppress("unused", "UNUSED_PARAMETER")
private val allStringResourcesDelegate by lazy {
    // Nothing fills this map, so it stays empty; the string array and plural maps below are empty
    // too.
    mutableMapOf<String, StringResource>().apply {
    }
}

@Suppress("unused", "UNUSED_PARAMETER")
private val allStringArrayResourcesDelegate by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
    }
}

@Suppress("unused", "UNUSED_PARAMETER")
private val allPluralStringResourcesDelegate by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
    }
}

@Suppress("unused", "UNUSED_PARAMETER")
private val allFontResourcesDelegate by lazy {
    mutableMapOf<String, FontResource>().apply {
        // Fonts follow the same one-time fill as drawables.
        _collectCommonMainFont0Resources(this)
    }
}

/**
 * The mutable map is returned typed as Map, so callers cannot add entries through this property.
 */
@Suppress("unused", "UNUSED_PARAMETER")
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate

@Suppress("unused", "UNUSED_PARAMETER")
val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate

@Suppress("unused", "UNUSED_PARAMETER")
val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate

@Suppress("unused", "UNUSED_PARAMETER")
val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate

@Suppress("unused", "UNUSED_PARAMETER")
val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate
