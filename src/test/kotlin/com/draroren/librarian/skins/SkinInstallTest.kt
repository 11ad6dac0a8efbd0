/*
 * Tests installing skins from zip bytes built in memory, and checks the geometry of the starter
 * landscape layout. The zip helper packs named byte entries into an archive, which
 * SkinManagerImpl.importSkin receives inside withTempHome. Each manager is awaited through
 * installedSkinsLoaded before use. A second manager on the same home then checks that an install
 * persists. The layout test runs LayoutCalculator's size, position and line layout over the
 * starter manifest and compares the resulting edges.
 */
package com.draroren.librarian.skins

import com.draroren.librarian.domain.player2.SkinManagerImpl
import com.draroren.librarian.domain.player2.SkinSerializer
import com.draroren.librarian.domain.player2.SkinStorageImpl
import com.draroren.librarian.domain.player2.StarterSkinFactory
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.ui.screens.player.LayoutCalculator
import com.draroren.librarian.util.withTempHome
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SkinInstallTest {
    /**
     * Writes each pair as one entry in the given order; ZipOutputStream throws a ZipException on a
     * repeated name. The use block closes the stream, which writes the archive's central
     * directory, so toByteArray is only read after that.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Test
    fun anImportedSkinZipIsInstalledAndListedAgainAfterRestart() = withTempHome { _ ->
        runBlocking {
            val manifest = StarterSkinFactory.create("Test Skin")
            val bytes = zip(
                "manifest.json" to SkinSerializer.toJson(manifest).encodeToByteArray(),
                "preview.png" to byteArrayOf(1, 2, 3),
            )
            val manager = SkinManagerImpl(SkinStorageImpl(), ZipUtils())
            // Suspends until the load flag emits true, so the import and the list checks below do
            // not race the manager's own first load.
            manager.installedSkinsLoaded.first { it }

            // getOrThrow turns a failed import into a test failure that carries the underlying
            // exception.
            val installed = manager.importSkin(bytes).getOrThrow()

            assertEquals("Test Skin", installed.manifest.skinName)
            assertTrue(java.io.File(installed.installPath, "manifest.json").isFile)
            // Built-in skins are filtered out, so exactly one user skin, the one just imported,
            // must be listed.
            assertEquals(listOf(installed.id), manager.installedSkins.first().filterNot { it.isBuiltIn }.map { it.id })

            // A second manager over new storage objects reads the same home, which acts as an app
            // restart: it lists the skin only if the install reached disk.
            val restarted = SkinManagerImpl(SkinStorageImpl(), ZipUtils())
            restarted.installedSkinsLoaded.first { it }
            assertEquals(listOf("Test Skin"), restarted.installedSkins.first().filterNot { it.isBuiltIn }.map { it.manifest.skinName })
        }
    }

    @Test
    fun aZipWithAnEscapingPathIsRejectedAndNothingIsListed() = withTempHome { _ ->
        runBlocking {
            val manifest = SkinSerializer.toJson(StarterSkinFactory.create("Bad")).encodeToByteArray()
            val manager = SkinManagerImpl(SkinStorageImpl(), ZipUtils())
            manager.installedSkinsLoaded.first { it }

            // The second entry names a path above the extraction folder, so the whole import must
            // fail even though manifest.json is valid.
            val result = manager.importSkin(zip("manifest.json" to manifest, "../evil.txt" to byteArrayOf(0)))

            assertTrue(result.isFailure)
            // all also passes on an empty list, so this fails only if some non-built-in skin got
            // listed.
            assertTrue(manager.installedSkins.first().all { it.isBuiltIn })
        }
    }

    @Test
    fun theStarterLandscapeControlBarHoldsItsButtonsInsideTheCanvasBesideTheCover() {
        val manifest = StarterSkinFactory.create("Fit")
        val canvas = manifest.dimensions.landscape
        val cover = manifest.layout.landscape.first { it.id == "cover" }
        val bar = manifest.layout.landscape.first { it.id == "controls" }
        // The bar is sized against the whole canvas, and its children are then laid out inside
        // that size.
        val barSize = LayoutCalculator.calculateDimensions(bar, canvas.width, canvas.height)
        val barX = LayoutCalculator.calculatePosition(bar.x, canvas.width, barSize.width)
        val buttons = bar.children!!
        val placed = LayoutCalculator.calculateLineLayout(
            buttons, barSize.width, barSize.height, bar.layoutDirection, bar.gap!!, bar.padding!!,
        )
        // The last button's right edge is its placed x plus its own width, sized against the bar
        // rather than the canvas.
        val lastEnd = placed.last().x + LayoutCalculator.calculateDimensions(buttons.last(), barSize.width, barSize.height).width

        // The first button must start no earlier than the padding, and the last must end at least
        // one padding before the bar's width.
        assertTrue(placed.first().x >= bar.padding!! && lastEnd + bar.padding!! <= barSize.width, "buttons end at $lastEnd in a ${barSize.width} bar")
        assertTrue(barX + barSize.width <= canvas.width, "bar ends at ${barX + barSize.width}")
        // The cover's x is resolved with 0 as its own size, unlike the bar, which passes
        // barSize.width. The computed width is then added to get the cover's right edge.
        val coverEnd = LayoutCalculator.calculatePosition(cover.x, canvas.width, 0) +
            LayoutCalculator.calculateDimensions(cover, canvas.width, canvas.height).width
        // The bar must start at or after the cover's right edge, so the two never overlap
        // horizontally.
        assertTrue(barX >= coverEnd, "bar starts at $barX, cover ends at $coverEnd")
    }
}
