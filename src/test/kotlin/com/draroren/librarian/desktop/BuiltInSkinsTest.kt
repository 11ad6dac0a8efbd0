/*
 * Checks the skins bundled with the app after preloading their manifest index: exactly one id,
 * "default", whose manifest parses with a portrait control bound to toggle-play-pause and whose
 * zip loads as non-empty bytes.
 */
package com.draroren.librarian.desktop

import com.draroren.librarian.domain.player2.BuiltInSkins
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class BuiltInSkinsTest {
    @Test
    fun bundledDefaultSkinLoads() = runBlocking {
        BuiltInSkins.preloadManifestIndex()

        assertEquals(setOf("default"), BuiltInSkins.getBuiltInSkinIds())
        val manifest = BuiltInSkins.loadManifest("default").getOrThrow()
        assertTrue(manifest.layout.portrait.any { it.action == "toggle-play-pause" })
        assertTrue(BuiltInSkins.loadSkinZip("default").getOrThrow().isNotEmpty())
    }
}
