/*
 * Drives skin gallery calls, the player background, Google font loading and theme deletion through
 * the program's own classes. One Ktor client is shared, and user.home points at a new temporary
 * folder from the moment the instance is built. Network tests start StandIn with a script and
 * point SkinsBaseUrl or the font host property at its url. cleanUp resets both, restores user.home
 * and deletes the folder after each test.
 */
package com.draroren.librarian.skins

import androidx.compose.runtime.mutableStateOf
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.remote.SkinStoreApi
import com.draroren.librarian.data.repository.SkinRepositoryImpl
import com.draroren.librarian.domain.player2.SkinManagerImpl
import com.draroren.librarian.domain.player2.SkinStorageImpl
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManagerImpl
import com.draroren.librarian.domain.player2.ThemeStorageImpl
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.stubs.StandIn
import com.draroren.librarian.ui.screens.player.GoogleFontLoadResult
import com.draroren.librarian.ui.screens.player.deleteTheme
import com.draroren.librarian.ui.screens.player.loadGoogleFontWithStatus
import com.draroren.librarian.ui.screens.player.usePickedPlayerBackground
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.createHttpEngine
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Gallery calls, the player background, Google fonts and theme delete through the program's own classes. */
class GalleryAndLookTest {
    private val realHome = System.getProperty("user.home")
    /**
     * Set in the initializer, so the property has already changed before any test method, or any
     * manager it creates, runs.
     */
    private val home = Files.createTempDirectory("skins-home").toFile().also { System.setProperty("user.home", it.path) }
    /**
     * A single client, serialising with compactJson, is passed to every API the tests build.
     */
    private val http = HttpClient(createHttpEngine()) { install(ContentNegotiation) { json(compactJson) } }

    @AfterTest
    fun cleanUp() {
        // Cleared so that a later test never reuses this run's server address.
        SkinsBaseUrl.value = ""
        System.clearProperty("librarian.googleFontsBaseUrl")
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    /** The repository as SharedModule builds it. */
    private fun skins(settings: SettingsManager) = SkinRepositoryImpl(
        BookApi(http, null, settings), SkinStoreApi(http, settings), SkinManagerImpl(SkinStorageImpl(), ZipUtils()),
        SkinStorageImpl(), ZipUtils(),
    )

    /**
     * The smallest skin archive: a single manifest.json that holds {}. use closes the zip stream,
     * writing its central directory before toByteArray reads the bytes.
     */
    private fun skinZip(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("manifest.json")); it.write("{}".toByteArray()) }
    }.toByteArray()

    @Test
    fun theGalleryCallsCarryTheGallerySignIn() = runBlocking {
        StandIn("gallery_server.py", "--auto-approve").use { gallery ->
            SkinsBaseUrl.value = gallery.url + "/api/v1"
            val settings = DesktopSettingsManagerImpl()
            val galleryApi = GalleryApi(http, settings)
            // Signs in before uploading, so the upload and every repository call after it are made
            // as this user.
            galleryApi.authenticate("Ann", "ann@example.com", "secret").getOrThrow()
            // The id the server assigns, turned into a string for the repository's calls.
            val id = galleryApi.uploadSkin("Own Skin", "Ann", "1.0", "", skinZip()).getOrThrow().serverSkinId.toString()
            val skins = skins(settings)

            // One rating of 4 should give a rating count of 1. The calls then rename, fork and
            // delete the skin, and once it is deleted the details lookup must fail.
            skins.rateSkin(id, 4).getOrThrow()
            assertEquals(1, skins.getSkinDetails(id).getOrThrow().ratingCount)
            assertEquals(listOf("Own Skin"), skins.getMySkins().getOrThrow().skins.map { it.name })
            assertEquals("Renamed", skins.updateSkinMetadata(id, "Renamed", "Mine", isPublic = true).getOrThrow().name)
            skins.forkSkin(id, "Fork").getOrThrow()
            skins.deleteSkinFromServer(id).getOrThrow()
            assertTrue(skins.getSkinDetails(id).isFailure)
        }
    }

    @Test
    fun aRatingTheGalleryRefusesIsReportedAsFailed() = runBlocking {
        StandIn("gallery_server.py").use { gallery ->
            SkinsBaseUrl.value = gallery.url + "/api/v1"
            // Not signed in to the gallery: it answers 401.
            assertTrue(skins(DesktopSettingsManagerImpl()).rateSkin("1", 5).isFailure)
        }
    }

    @Test
    fun aPickedImageBecomesThePlayerBackgroundAfterARestart() = runBlocking {
        val png = ByteArray(64) { it.toByte() } // the picked file's bytes, copied as they are
        // The URI names a file that is never created; only the bytes passed with it can end up
        // stored.
        usePickedPlayerBackground(File(home, "sunset.png").toURI().toString(), png, SkinStorageImpl(), DesktopSettingsManagerImpl(), mutableStateOf(null))

        // A fresh manager reads what was stored, which is the restart in the test's name.
        val override = DesktopSettingsManagerImpl().settings.value.playerBackgroundOverride
        assertEquals("image", override?.mode)
        // The stored image path must hold exactly the 64 bytes passed in.
        assertContentEquals(png, File(override!!.image!!).readBytes())
    }

    @Test
    fun aGoogleFontLoadsFromTheFontsHostTheSettingNames() = runBlocking<Unit> {
        StandIn("fonts_server.py").use { fonts ->
            System.setProperty("librarian.googleFontsBaseUrl", fonts.url)
            assertIs<GoogleFontLoadResult.Success>(loadGoogleFontWithStatus("Stand In Serif", http))
        }
    }

    @Test
    fun deletingTheActiveThemeSaysWhy() = runBlocking {
        val themes = ThemeManagerImpl(ThemeStorageImpl())
        // The manager loads the stored themes at its start; this waits for that load, which would replace the list.
        themes.getActiveTheme()
        val night = themes.createCustomTheme("Night", ThemeColors()).getOrThrow()
        themes.setActiveTheme(night.id).getOrThrow()
        // Read back from installedThemes, so the theme passed to deleteTheme is the object the
        // manager lists as installed.
        val active = themes.installedThemes.first().first { it.id == night.id }
        val message = mutableStateOf<String?>(null)

        // The test passes in the active theme itself and expects deleteTheme to set the message to
        // the given "in use" text and to leave the theme installed.
        deleteTheme(themes, active, mutableStateOf(true), mutableStateOf(active), message, "in use")

        assertEquals("in use", message.value)
        assertTrue(themes.installedThemes.first().any { it.id == night.id })
    }
}
