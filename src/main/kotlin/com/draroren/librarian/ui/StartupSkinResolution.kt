package com.draroren.librarian.ui

import com.draroren.librarian.domain.player2.InstalledSkin

/**
 * Select the skin used for the first renderable frame.
 *
 * No skin is selected until the built-in manifest is ready. An id that is
 * neither built in nor installed falls back to the default only once the
 * installed skins have loaded; if that id was the saved (not previewed)
 * selection, it is reported as stale.
 */
fun resolveStartupSkin(
    builtInManifestReady: Boolean,
    previewedSkinId: String?,
    savedSkinId: String?,
    defaultSkinId: String,
    isBuiltIn: (String) -> Boolean,
    installedSkinIds: Set<String>,
    installedSkinsLoaded: Boolean
): StartupSkinSelection {
    if (!builtInManifestReady) return StartupSkinSelection(skinId = null)

    val requestedSkinId = previewedSkinId ?: savedSkinId ?: defaultSkinId
    val knownLocally = isBuiltIn(requestedSkinId) || requestedSkinId in installedSkinIds

    // Before installed skins load, an unknown id is kept as is, because it may belong to a skin
    // not yet listed.
    if (!knownLocally && installedSkinsLoaded) {
        // Only a saved id is reported stale; an unknown preview simply falls back.
        val staleId = requestedSkinId.takeIf {
            previewedSkinId == null && it == savedSkinId
        }
        return StartupSkinSelection(skinId = defaultSkinId, staleSelectionId = staleId)
    }

    return StartupSkinSelection(skinId = requestedSkinId)
}

fun resolveSkinLoad(
    activeSkinId: String?,
    isBuiltIn: Boolean,
    builtInSkin: InstalledSkin?,
    installedSkins: List<InstalledSkin>,
    installedSkinsLoaded: Boolean
): SkinLoadOutcome {
    if (activeSkinId == null) return SkinLoadOutcome.Pending
    if (isBuiltIn) {
        return builtInSkin?.let(SkinLoadOutcome::Loaded) ?: SkinLoadOutcome.Unavailable
    }
    // A match in a partly loaded list is used at once.
    installedSkins.firstOrNull { it.id == activeSkinId }
        ?.let { return SkinLoadOutcome.Loaded(it) }
    // A miss is final only once the installed list has loaded.
    return if (installedSkinsLoaded) SkinLoadOutcome.Unavailable else SkinLoadOutcome.Pending
}
