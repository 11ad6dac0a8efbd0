/*
 * Round-trip tests for skins and themes, each run inside a private withTempHome that swaps
 * user.home for a temporary folder. A skin built in SkinEditorViewModel is exported as zip bytes
 * and passed to SkinManagerImpl.importSkin. A theme is exported as JSON by one ThemeManagerImpl
 * and imported by another under a second, nested home.
 */
package com.draroren.librarian.skins

import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.SkinManagerImpl
import com.draroren.librarian.domain.player2.SkinStorageImpl
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManagerImpl
import com.draroren.librarian.domain.player2.ThemeStorageImpl
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import io.ktor.client.HttpClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class SkinsTest {

    /**
     * The finally block restores the saved home and deletes the folder even when the block throws.
     * Calls nest because each one saves whatever home is current when it starts.
     */
    private fun <T> withTempHome(block: (File) -> T): T {
        val saved = System.getProperty("user.home")
        val home = Files.createTempDirectory("skins-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        try {
            return block(home)
        } finally {
            System.setProperty("user.home", saved)
            home.deleteRecursively()
        }
    }

    @Test
    fun aSkinMadeInTheEditorExportsAsAZipThatTheSkinManagerInstalls() = withTempHome {
        runBlocking {
            val settings = DesktopSettingsManagerImpl()
            val manager = SkinManagerImpl(SkinStorageImpl(), ZipUtils())
            // Waits for the initial load, so the final count does not race it.
            manager.installedSkinsLoaded.first { it }
            // The editor needs a GalleryApi, so a plain HttpClient is built for it and closed by
            // use at the end.
            HttpClient().use { http ->
                val editor = SkinEditorViewModel(
                    manager, SkinStorageImpl(), ZipUtils(),
                    GalleryApi(http, settings), null, settings,
                )
                // Opens the editor on the starter skin and waits for loading to finish before
                // editing.
                editor.start(null, "starter", null)
                editor.state.first { !it.loading }
                editor.addElement("text")
                editor.rename("My Editor Skin")

                // Export and import both go through getOrThrow, so a failure in either becomes the
                // test's exception.
                val zip = editor.exportSkin().getOrThrow()
                val installed = manager.importSkin(zip).getOrThrow()

                assertEquals("My Editor Skin", installed.manifest.skinName)
                assertNotNull(SkinTreeEditor.findByPath(installed.manifest.layout.portrait, ElementPath.of("text")))
                // The count is 2, not 1: besides the imported copy, one more user skin is listed
                // after the editor session.
                assertEquals(2, manager.installedSkins.first().count { !it.isBuiltIn })
            }
        }
    }

    @Test
    fun aThemeExportedAndImportedAgainKeepsItsColours() = withTempHome {
        runBlocking {
            // Colours are eight-digit ARGB strings; comparing whole ThemeColors values below
            // checks that every field survived.
            val colors = ThemeColors(primary = "#FF112233", background = "#FF000000", text = "#FFEEEEEE", accent = "#FFAA5500")
            val source = ThemeManagerImpl(ThemeStorageImpl())
            // The manager loads the stored themes at its start; this waits for that load, which would replace the list.
            source.getActiveTheme()
            val created = source.createCustomTheme("Night", colors).getOrThrow()
            val json = source.exportTheme(created.id).getOrThrow()

            // Imported on another machine (a fresh home), so nothing is left over from the export.
            val imported = withTempHome { runBlocking { ThemeManagerImpl(ThemeStorageImpl()).importTheme(json).getOrThrow() } }

            assertEquals("Night", imported.theme.themeName)
            assertEquals(colors, imported.theme.colors)
        }
    }
}
