/*
 * Drives the app's Compose screens with runComposeUiTest against the real Koin modules, with
 * user.home pointed at a temporary folder per test instance. The gallery tests set
 * librarian.skinsBaseUrl to a StandIn started from gallery_server.py before the container starts.
 * They then seed an account and an upload through GalleryApi. The other tests act on the skin
 * editor, font, theme and configuration screens, and poll SettingsManager, SkinManager or a new
 * DesktopSettingsManagerImpl until the saved values appear. tearDown restores both properties and
 * stops Koin, since startKoin throws while a container is already running.
 */
package com.draroren.librarian.skins

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.FontSizePreference
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.stubs.StandIn
import com.draroren.librarian.ui.screens.player.BackgroundEditorFields
import com.draroren.librarian.ui.screens.player.FontPickerScreen
import com.draroren.librarian.ui.screens.player.PlayerUiState
import com.draroren.librarian.ui.screens.player.SkinBrowserScreen
import com.draroren.librarian.ui.screens.player.applyChaosSelections
import com.draroren.librarian.ui.screens.player.importBackgroundImage
import com.draroren.librarian.ui.screens.settings.UIConfigurationScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.ui.screens.skins.MySkinsScreen
import com.draroren.librarian.ui.screens.skins.SkinDetailScreen
import com.draroren.librarian.ui.screens.themes.ThemeBrowserScreen
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import io.ktor.client.HttpClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// Skin, theme and font screens on the app's own container, with the app's data in a temporary home.
@OptIn(ExperimentalTestApi::class)
class SkinScreensTest {
    /**
     * Read once per instance, before startApp overrides it, so tearDown can put it back.
     */
    private val realHome = System.getProperty("user.home")
    /**
     * The test runner creates a new instance for each test, so each test gets its own empty home.
     */
    private val home = Files.createTempDirectory("librarian-home").toFile()

    /**
     * The property is set before startKoin so the objects the container builds afterwards resolve
     * their files under the temporary home.
     */
    private fun startApp(): Koin {
        System.setProperty("user.home", home.absolutePath)
        return startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
    }

    /**
     * Runs after every test, including those that never set the base URL. Clearing that property
     * keeps one gallery test's url from reaching the next.
     */
    @AfterTest
    fun tearDown() {
        stopKoin()
        System.clearProperty("librarian.skinsBaseUrl")
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    /** An account with one uploaded skin in the gallery stand-in; the app is left signed out of the gallery. */
    private fun ownSkinInGallery(koin: Koin): String = runBlocking {
        koin.get<HttpClient>() // the app's first client applies librarian.skinsBaseUrl (SharedModule)
        val galleryApi = koin.get<GalleryApi>()
        // Signs the gallery API in as a new account, so the upload below is owned by it.
        galleryApi.authenticate("Ann", "ann@example.com", "secret").getOrThrow()
        // The upload body is a zip with a single manifest.json entry whose content is {}.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("manifest.json")); it.write("{}".toByteArray()) }
        }.toByteArray()
        // Returns the server's id for the upload as a string, the form SkinDetailScreen takes as
        // skinId.
        galleryApi.uploadSkin("Own Skin", "Ann", "1.0", "", zip).getOrThrow().serverSkinId.toString()
    }

    @Test
    fun publishedSkinsListAfterTheGallerySignInOnMySkins() = runComposeUiTest {
        // use closes the StandIn when the block ends, including when an assertion fails.
        StandIn("gallery_server.py", "--auto-approve").use { gallery ->
            System.setProperty("librarian.skinsBaseUrl", gallery.url + "/api/v1")
            val koin = startApp()
            ownSkinInGallery(koin)
            runBlocking { koin.get<SettingsManager>().updateGalleryToken("") }
            setContent { MySkinsScreen(onBack = {}, onSkinSelected = {}, onEditSkin = {}) }

            // Opening the Published tab starts the first load of the user's own skins.
            onNodeWithText("Published").performClick()
            // The screen's first load of the user's skins, refused while signed out, shows a spinner in place of the fields.
            waitUntilAtLeastOneExists(hasText(UserErrors.forKind(UserErrorKind.SIGN_IN_REQUIRED)), 10_000)
            // Each field is matched by its label text together with a set-text action, so static
            // text with the same words is not picked.
            onNode(hasSetTextAction() and hasText("Email")).performTextReplacement("ann@example.com")
            onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret")
            onNodeWithText("Confirm").performClick()
            // The pass condition is the uploaded skin's name showing within ten seconds of
            // Confirm.
            waitUntilAtLeastOneExists(hasText("Own Skin"), 10_000)
        }
    }

    @Test
    fun theOwnerDeletesTheirSkinFromTheGallery() = runComposeUiTest {
        StandIn("gallery_server.py", "--auto-approve").use { gallery ->
            System.setProperty("librarian.skinsBaseUrl", gallery.url + "/api/v1")
            val koin = startApp()
            val id = ownSkinInGallery(koin)
            // The wait that follows gives the detail screen time to load the skin by id before the
            // delete button is looked for.
            setContent { SkinDetailScreen(skinId = id, onBack = {}, onNavigateToSkin = {}, onForkInEditor = {}) }

            waitUntilAtLeastOneExists(hasText("Delete from gallery"), 10_000)
            onNodeWithText("Delete from gallery").performClick()
            // The second click answers a confirmation step labelled Delete.
            onNodeWithText("Delete").performClick()
            // Success is checked on the server: the account's review-state list must become empty
            // within ten seconds.
            waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<GalleryApi>().reviewStates().getOrThrow().isEmpty() } }
        }
    }

    @Test
    fun aTextElementsTextAndColourAreSetInTheEditorAndSaved() = runComposeUiTest {
        val koin = startApp()
        // The view model is taken from the container and passed in, so the test can read its state
        // after the screen's actions.
        val editor = koin.get<SkinEditorViewModel>()
        setContent { SkinEditorScreen(rememberNavController(), null, "starter", null, isLandscape = false, viewModel = editor) }

        // The add-text button appearing marks the editor as loaded from the starter skin.
        waitUntilAtLeastOneExists(hasText("+ text"), 10_000)
        onNodeWithText("+ text").performClick()
        onNode(hasSetTextAction() and hasText("Text")).performTextReplacement("Hello reader")
        // The colour is entered as an eight-digit ARGB hex string, and the saved manifest must
        // hold exactly that string.
        onNode(hasSetTextAction() and hasText("Text color")).performTextReplacement("#FFCC0000")
        // Set is scrolled into view before the click, so the click also works when the button lies
        // outside the visible part of the panel.
        onNodeWithText("Set").performScrollTo().performClick()
        onNodeWithContentDescription("Save").performClick()

        // Each poll re-reads the saved manifest. It passes only once the element at path text in
        // the portrait tree carries both the text and the colour.
        waitUntil(timeoutMillis = 10_000) {
            // skinId!! requires the editor to have an id by the time of the poll; a null id throws
            // inside waitUntil.
            val saved = runBlocking { koin.get<SkinManager>().getSkinManifest(editor.state.value.skinId!!).getOrNull() }
            val text = saved?.let { SkinTreeEditor.findByPath(it.layout.portrait, ElementPath.of("text")) }
            text?.textFormat == "Hello reader" && text.themeable?.get("color") == "#FFCC0000"
        }
    }

    @Test
    fun anImageChosenAsTheEditorBackgroundIsDrawnOnTheCanvas() = runComposeUiTest {
        val koin = startApp()
        val editor = koin.get<SkinEditorViewModel>()
        setContent { SkinEditorScreen(rememberNavController(), null, "starter", null, isLandscape = false, viewModel = editor) }
        waitUntilAtLeastOneExists(hasText("+ text"), 10_000)
        // 0xFFFF00FF is a Long literal because it exceeds Int's range. toInt keeps its low 32
        // bits, the opaque ARGB value that captured pixels are compared with.
        val magenta = 0xFFFF00FF.toInt()
        val png = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, magenta) }
            ImageIO.write(image, "png", out)
        }.toByteArray()

        // What "Choose image" does with the picked file.
        val fields = BackgroundEditorFields(initialMode = "image")
        // Passes the file's URI, the editor's import function, the bytes, the fields and a new
        // state holder set to null to the same helper that the image picker uses.
        runBlocking { importBackgroundImage("file:/pictures/bg.png", editor::importBackgroundImage, png, fields, mutableStateOf(null)) }
        // The fields the helper filled become the background update applied to the skin.
        editor.setSkinBackground(fields.toUpdate())

        waitUntil(timeoutMillis = 10_000) {
            // The whole window is captured on each poll. Sampling every fourth pixel in both
            // directions still hits any exact-magenta area at least four pixels wide and tall,
            // since any four consecutive coordinates include a multiple of four.
            val pixels = onRoot().captureToImage().toPixelMap()
            (0 until pixels.width step 4).any { x -> (0 until pixels.height step 4).any { y -> pixels[x, y].toArgb() == magenta } }
        }
    }

    @Test
    fun theSavedFontIsTickedWhenTheFontsScreenOpens() = runComposeUiTest {
        val koin = startApp()
        // The override is stored before the screen is composed, so the tick can only come from the
        // saved value read when the screen opens.
        runBlocking { koin.get<SettingsManager>().updateAppFontOverride("system:serif") }
        setContent { FontPickerScreen(rememberNavController()) }

        // A single node must carry both the font's label and the Selected description.
        onNode(hasText("Serif (System)") and hasContentDescription("Selected")).assertExists()
    }

    @Test
    fun randomSkinAndThemeModesAreChosenOnTheSkinsListAndTheThemeBrowser() = runComposeUiTest {
        startApp()
        // This is Compose state, so setting it after the first click recomposes the content into
        // the theme browser.
        var themes by mutableStateOf(false)
        setContent { if (themes) ThemeBrowserScreen(rememberNavController()) else SkinBrowserScreen(onBack = {}) }

        // Each start is clicked on the skin browser and Each book on the theme browser, which the
        // poll expects as PER_LAUNCH for skins and PER_BOOK for themes.
        onNodeWithText("Each start").performClick()
        themes = true
        onNodeWithText("Each book").performClick()
        waitUntil(timeoutMillis = 5_000) {
            // A new DesktopSettingsManagerImpl reads what was stored, so the poll passes only once
            // both modes have been written out.
            DesktopSettingsManagerImpl().settings.value.let { it.skinChaosMode == ChaosMode.PER_LAUNCH && it.themeChaosMode == ChaosMode.PER_BOOK }
        }
    }

    @Test
    fun fontSizeDarkModeAndNavPositionAreSetFromTheirRowsAndKept() = runComposeUiTest {
        startApp()
        // Selects the screen to show: 0 for fonts, 1 for themes, anything else for the UI
        // configuration. Each assignment recomposes.
        var screen by mutableIntStateOf(0)
        setContent {
            val nav = rememberNavController()
            when (screen) {
                0 -> FontPickerScreen(nav, focusAnchor = "fontSize")
                1 -> ThemeBrowserScreen(nav, focusAnchor = "themePreference")
                else -> UIConfigurationScreen(nav)
            }
        }

        onNodeWithText("Large").performClick()
        screen = 1
        onNodeWithText("Dark").performClick()
        screen = 2
        onNodeWithText("Left side").performClick()
        // Written to settings.properties: a fresh manager reads them back.
        waitUntil(timeoutMillis = 5_000) {
            DesktopSettingsManagerImpl().settings.value.let {
                // The navigation position is stored as a plain string and compared here with LEFT.
                it.fontSizePreference == FontSizePreference.LARGE && it.themePreference == ThemePreference.DARK &&
                    it.playerUIConfiguration.landscapeNavPosition == "LEFT"
            }
        }
    }

    @Test
    fun whatIsDrawnEachStartHoldsThroughBookChangesWhileEachBookKeepsItsOwnDraw() = runBlocking {
        val koin = startApp()
        val settings = koin.get<SettingsManager>()
        val skinManager = koin.get<SkinManager>()
        // Adds three user skins, and loadInstalledSkins refreshes the list before it is captured
        // below.
        listOf("Classic", "Violet", "Ember").forEach { skinManager.createUserSkin(null, it).getOrThrow() }
        skinManager.loadInstalledSkins()
        // These states hold the lists as they are now; skins installed later would not appear in
        // them.
        val skins = mutableStateOf(skinManager.installedSkins.first())
        val themes = mutableStateOf(koin.get<ThemeManager>().installedThemes.first())
        // A State whose value reads settings.settings.value on each access, so every call sees
        // what the previous selection wrote.
        val current = object : State<AppSettings> { override val value get() = settings.settings.value }
        // The drawn pair is the current skin id and colour palette.
        val drawn = { settings.settings.value.let { it.player2SkinId to it.colorPalette } }
        // Skins each start with themes each book, then the mirror; the app's chaos step runs at start and at each book change.
        for (skinEachStart in listOf(true, false)) {
            settings.updateSkinChaosMode(if (skinEachStart) ChaosMode.PER_LAUNCH else ChaosMode.PER_BOOK)
            settings.updateThemeChaosMode(if (skinEachStart) ChaosMode.PER_BOOK else ChaosMode.PER_LAUNCH)
            // A new player state per pass, so the first pass's last book does not carry into the
            // second.
            val player = mutableStateOf(PlayerUiState())
            applyChaosSelections(settings, player, current, skins, themes, atStart = true)
            // In the first pass skins are per launch, so the skin id must stay fixed. In the
            // second pass themes are per launch, so the palette must stay fixed.
            val held = { d: Pair<String?, Any> -> if (skinEachStart) d.first else d.second }
            val atStart = held(drawn())
            val books = mutableMapOf<Int, Any>()
            // Books 1, 2 and 3 are each visited twice. On a second visit getOrPut returns the pair
            // stored on the first, so each book must get back exactly what it drew before.
            listOf(1, 2, 3, 1, 2, 3).forEach { id ->
                player.value = PlayerUiState(PlaybackInfo(book = Book(id, "Book $id")))
                applyChaosSelections(settings, player, current, skins, themes, atStart = false)
                val now = drawn()
                assertEquals(books.getOrPut(id) { now }, now)
                // Whatever the book, the per-launch half must equal the value drawn at start.
                assertEquals(atStart, held(now))
            }
        }
    }
}
