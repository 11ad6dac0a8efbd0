/*
 * Runs the desktop app's Koin container, started fresh in each test with user.home pointed at a
 * temporary directory, against StandIn server processes started from draroren_server.py,
 * plex_server.py, audiobookshelf_server.py and gdrive_server.py. Some tests call AuthViewModel and
 * the repositories directly; others render one screen with runComposeUiTest and wait for text to
 * appear or disappear. signInAsAdmin follows the connect screen's order of calls: log in, then
 * hand the result to the view model, then save the backend, then hand over the saved token,
 * waiting after each step. tearDown undoes the global state that startApp and the tests set.
 */
package com.draroren.librarian.accounts

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.DesktopLibrarianApp
import com.draroren.librarian.data.remote.dto.AdminCreateUserRequest
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.data.repository.AdminRepository
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.auth.AuthEvent
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.GooglePkce
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.generateConnectLink
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.stubs.StandIn
import com.draroren.librarian.ui.screens.settings.AudiobookshelfConfigScreen
import com.draroren.librarian.ui.screens.settings.BackendDetailScreen
import com.draroren.librarian.ui.screens.settings.DraroRenServerConfigScreen
import com.draroren.librarian.ui.screens.settings.ConnectedServicesScreen
import com.draroren.librarian.ui.screens.settings.PlexConfigScreen
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.createHttpEngine
import io.ktor.client.HttpClient
import java.net.HttpURLConnection
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** Sign-in, server detail, Plex and Drive sync on the app's own container, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class AccountsTest {
    /**
     * Read when the instance is built, before startApp changes the property, so tearDown can put
     * the real value back.
     */
    private val realHome = System.getProperty("user.home")
    /**
     * Created per test-class instance, so each test gets its own home directory, which tearDown
     * deletes.
     */
    private val home = Files.createTempDirectory("accounts-home").toFile()
    /**
     * The samples directory lies inside home, so it is removed together with it. Only the path is
     * computed here, and it is passed to the server scripts as --samples.
     */
    private val samples = File(home, "samples").path

    /**
     * user.home is set before startKoin, so anything built from these modules that reads the
     * property sees the temporary home. Every koin.get in a test therefore has to come after this
     * call.
     */
    private fun startApp(): Koin {
        System.setProperty("user.home", home.path)
        return startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
    }

    /**
     * Order matters: Koin is stopped first, then the properties are restored or cleared, and
     * finally the temporary home is deleted. Clearing both base-URL properties resets the
     * redirections some tests set before startApp.
     */
    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
        System.clearProperty("librarian.plexTvBaseUrl")
        System.clearProperty("librarian.googleBaseUrl")
        home.deleteRecursively()
    }

    /** Signs in to the DraroRen stand-in as its admin, as the server connect screen does, and saves the connection. */
    private suspend fun signInAsAdmin(koin: Koin, server: StandIn): AuthViewModel {
        // ApiBaseUrl.value is a global write. Later repository and view-model calls in the same
        // test use this server's /api/v1 address.
        val api = server.url + "/api/v1"
        ApiBaseUrl.value = api
        val auth = koin.get<AuthViewModel>()
        // Polls every 20 ms until the view model finishes initialising and gives up after 20 s.
        // Without this wait, the login result could arrive while initialisation is still running.
        withTimeout(20_000) { while (auth.state.value.isInitializing) delay(20) }
        val login = koin.get<AuthRepository>().loginWithUsernamePassword(UsernamePasswordLoginRequest("demo", "demo", "test_client"), api)
        auth.handleExternalAuthSuccess(login)
        // Waits for the next event emitted after the auth success. The backend connect then starts
        // only after the view model has acted on the login.
        withTimeout(20_000) { auth.events.first() }
        // getOrThrow turns a failed Result into an exception, so a rejected connection fails the
        // test here rather than at a later assertion.
        koin.get<BackendManager>().connect(DraroRenServerConfig(apiUrl = api, authToken = login.jwtToken, username = "demo")).getOrThrow()
        // The list of connected backends, which the server's screens read, is rebuilt after the settings write.
        withTimeout(20_000) { koin.get<BackendManager>().connectedBackends.first { it.isNotEmpty() } }
        // This hands over the token of the saved connection, as the connect screen does after
        // saving. The event wait that follows keeps callers from reading state before it is
        // handled.
        auth.handleExternalTokenAuth(login.jwtToken, "demo")
        withTimeout(20_000) { auth.events.first() }
        return auth
    }

    /**
     * The user comes from state after the full sign-in sequence. This checks that the admin flag
     * and e-mail reported for the demo account survive all four steps.
     */
    @Test
    fun theSignedInServerAccountKeepsItsRoleAndEmail() = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val user = signInAsAdmin(startApp(), server).state.value.user!!

            assertTrue(user.isAdmin)
            assertEquals("demo@example.com", user.email)
        }
    }

    /**
     * Signs in outside the compose rule, then opens the delete-account flow, requests a code and
     * submits the wrong code 000000. It waits first for the view model to record an error and then
     * for that error's text on screen.
     */
    @Test
    fun aWrongAccountDeletionCodeIsShownOnTheServerDetail() = StandIn("draroren_server.py", "--samples", samples).use { server ->
        val auth = runBlocking { signInAsAdmin(startApp(), server) }
        runComposeUiTest {
            setContent { BackendDetailScreen("DRAROREN_SERVER", rememberNavController()) }

            onNodeWithText(getString("settings_delete_account")).performScrollTo().performClick()
            onNodeWithText(getString("settings_send_code")).performClick()
            waitUntilAtLeastOneExists(hasSetTextAction(), 5_000)
            // onNode requires exactly one match, so the screen must show a single editable field
            // at this point.
            onNode(hasSetTextAction()).performTextInput("000000")
            onNodeWithText(getString("settings_delete_account_permanently")).performClick()
            waitUntil(timeoutMillis = 10_000) { auth.state.value.error != null }

            // The expected text is whatever error the view model holds, so the test does not
            // depend on the message's wording.
            waitUntilAtLeastOneExists(hasText(auth.state.value.error!!), 5_000)
        }
    }

    /**
     * The config is read from the one connected backend; single() fails if the sign-in left zero
     * or several. The screen must then show exactly the link that generateConnectLink produces for
     * that config.
     */
    @Test
    fun theServerDetailSharesItsConnectionAsAQrCode() = StandIn("draroren_server.py", "--samples", samples).use { server ->
        val koin = startApp()
        runBlocking { signInAsAdmin(koin, server) }
        val backends = koin.get<BackendManager>()
        val config = backends.getConfig(backends.connectedBackends.value.single().id)!!
        runComposeUiTest {
            setContent { BackendDetailScreen("DRAROREN_SERVER", rememberNavController()) }

            onNodeWithText(getString("backend_detail_share_connection")).performScrollTo().performClick()

            waitUntilAtLeastOneExists(hasText(generateConnectLink(config)), 5_000)
        }
    }

    /**
     * The override property is set to the Plex server's URL before startApp and cleared in
     * tearDown. The UriHandler records the URI instead of opening a browser.
     */
    @Test
    fun plexListsTheLibraryOnceThePinIsLinked() = runComposeUiTest {
        StandIn("plex_server.py", "--samples", samples).use { plex ->
            System.setProperty("librarian.plexTvBaseUrl", plex.url)
            startApp()
            // Stays empty until the screen calls openUri. If it never does, the Regex find below
            // returns null and !! throws.
            var opened = ""
            val browser = object : UriHandler { override fun openUri(uri: String) { opened = uri } }
            setContent { CompositionLocalProvider(LocalUriHandler provides browser) { PlexConfigScreen(rememberNavController()) } }

            onNodeWithText(getString("config_plex_sign_in")).performClick()
            waitUntilAtLeastOneExists(hasText(getString("config_plex_open_browser")), 10_000)
            onNodeWithText(getString("config_plex_open_browser")).performClick()
            // What the PIN page does in a browser: it links the code it was opened with.
            URI(plex.url + "/auth?code=" + Regex("code=(\\w+)").find(opened)!!.groupValues[1]).toURL().readText()

            // Up to 30 s is allowed for the library named Audiobooks to be listed after the PIN is
            // linked.
            waitUntilAtLeastOneExists(hasText("Audiobooks"), 30_000)
        }
    }

    /**
     * The Drive server's root is home/drive, so files it stores appear under the test's home
     * directory. The access token and the folder id are parsed from the server's printed output.
     */
    @Test
    fun driveSyncNowWritesAnEventFileToDrive() = StandIn("gdrive_server.py", "--root", File(home, "drive").path).use { drive ->
        System.setProperty("librarian.googleBaseUrl", drive.url)
        val koin = startApp()
        runBlocking {
            koin.get<BackendManager>().connect(
                GoogleDriveConfig(
                    accessToken = drive.printed(Regex("access token (\\w+)")),
                    bookFolderDriveId = drive.printed(Regex("folder id of 'Audiobooks': (\\S+)")),
                )
            ).getOrThrow()
            // Queues one seek event, bookId 7 from 1 000 ms to 61 000 ms, so the sync has
            // something to write.
            koin.get<EventSyncManager>().queueSeek(bookId = 7, fromPositionMs = 1_000, toPositionMs = 61_000)
        }
        runComposeUiTest {
            setContent { ConnectedServicesScreen(rememberNavController()) }
            // The Drive section shows once the connected backends are rebuilt after the settings write.
            waitUntilAtLeastOneExists(hasText(getString("drive_sync_section_title")), 10_000)
            onNodeWithText(getString("drive_sync_section_title")).performScrollTo().performClick()
            waitUntilAtLeastOneExists(hasText(getString("config_account_email")), 5_000)
            // The label can match more than one node; [0] takes the first, which is the field
            // typed into.
            onAllNodesWithText(getString("config_account_email"))[0].performTextInput("demo@example.com")
            // Several save buttons can be on screen; onLast picks the last one found.
            onAllNodesWithText(getString("save")).onLast().performClick()
            onNodeWithText(getString("drive_sync_section_sync_now")).performScrollTo().performClick()

            // Polls the Drive root for up to 20 s. listFiles returns null while the events
            // directory does not exist, and orEmpty turns that into "not yet".
            waitUntil(timeoutMillis = 20_000) {
                File(home, "drive/librarian-sync/events").listFiles().orEmpty().any { it.name.startsWith("librarian-events-") }
            }
        }
    }

    /**
     * No sign-in happens first: the screen is driven from an empty config with the server's URL
     * and the demo e-mail. The wrong code 000000 must produce the INVALID_CREDENTIALS message from
     * UserErrors.
     */
    @Test
    fun aWrongMagicLinkCodeSaysTheCodeIsWrong() = StandIn("draroren_server.py", "--samples", samples).use { server ->
        startApp()
        runComposeUiTest {
            setContent { DraroRenServerConfigScreen(rememberNavController()) }
            onNodeWithText(getString("config_server_url")).performTextReplacement(server.url)
            onNodeWithText("Email address").performTextInput("demo@example.com")
            onNodeWithText(getString("backend_auth_send_magic_link")).performScrollTo().performClick()
            waitUntilAtLeastOneExists(hasText("Verification code"), 10_000)
            onNodeWithText("Verification code").performTextInput("000000")
            onNodeWithText(getString("backend_auth_verify_and_connect")).performScrollTo().performClick()

            waitUntilAtLeastOneExists(hasText(UserErrors.forKind(UserErrorKind.INVALID_CREDENTIALS)), 10_000)
        }
    }

    /**
     * The folder path is saved before the screen is composed. The card is then checked by colour,
     * with no text assertion.
     */
    @Test
    fun aPickedLocalFolderShowsAsConnectedOnTheHub() {
        val koin = startApp()
        runBlocking { koin.get<SettingsManager>().updateLocalFolderSyncPath(File(home, "shared").path) }
        runComposeUiTest {
            var connected = Color.Unspecified
            setContent {
                // The colour scheme can only be read inside composition, so the expected colour is
                // captured there into the outer variable.
                connected = MaterialTheme.colorScheme.primaryContainer
                ConnectedServicesScreen(rememberNavController())
            }
            // Combining a click action with the text narrows the match to the clickable card, not
            // just its label.
            val card = onNode(hasClickAction() and hasText(getString("backend_local_folder_name"))).performScrollTo()

            val pixels = card.captureToImage().toPixelMap()
            // toPixelMap indexes [x, y], so this samples 6 px from the card's left edge at half
            // its height. For a card 120 px tall that is pixel (6, 60).
            assertEquals(connected.toArgb(), pixels[6, pixels.height / 2].toArgb())
        }
    }

    /**
     * The password "wrong" must produce the INVALID_CREDENTIALS message on the Audiobookshelf
     * config screen.
     */
    @Test
    fun aWrongAudiobookshelfPasswordSaysSo() = StandIn("audiobookshelf_server.py", "--samples", samples).use { abs ->
        startApp()
        runComposeUiTest {
            setContent { AudiobookshelfConfigScreen(rememberNavController()) }
            onNodeWithText(getString("config_server_url")).performTextReplacement(abs.url)
            onNodeWithText(getString("auth_username")).performTextInput("demo")
            onNodeWithText(getString("auth_password")).performTextInput("wrong")
            onNodeWithText(getString("auth_sign_in")).performClick()

            waitUntilAtLeastOneExists(hasText(UserErrors.forKind(UserErrorKind.INVALID_CREDENTIALS)), 10_000)
        }
    }

    @Test
    fun theGoogleSignInNamesTheAccount() = StandIn("gdrive_server.py", "--root", File(home, "drive").path, "--email", "reader@example.com").use { google ->
        System.setProperty("librarian.googleBaseUrl", google.url)
        val redirect = "http://localhost:1/oauth/drive-callback"
        // What the browser does with the sign-in page: the stand-in redirects to the loopback with a code.
        val page = URI(GooglePkce.authorizeUrl("client", redirect, "state", "")).toURL().openConnection() as HttpURLConnection
        // With redirects turned off, the server's redirect response is kept, so its Location
        // header holds the code. The loopback redirect address on port 1 is never contacted.
        page.instanceFollowRedirects = false
        val code = Regex("code=(\\w+)").find(page.getHeaderField("Location"))!!.groupValues[1]

        // The exchange reuses the same client id and redirect as the authorize URL. The e-mail in
        // the tokens must be the one the server was started with.
        val tokens = runBlocking { GooglePkce.exchangeCode(HttpClient(createHttpEngine()), "client", code, "", redirect) }

        assertEquals("reader@example.com", tokens.email)
    }

    /**
     * Logs in as admin and creates a reader account, then signs the reader in with the e-mailed
     * OTP until the flag must-change-password is up. It then checks that navigating away in
     * DesktopLibrarianApp brings the password screen back, and that after a new password is set,
     * the server no longer asks for a change.
     */
    @Test
    fun afterTheAdminTheNextAccountsPasswordScreenStaysUntilItsNewPasswordIsSet() = StandIn("draroren_server.py", "--samples", samples).use { server ->
        val koin = startApp()
        val api = server.url + "/api/v1"
        val auth = koin.get<AuthViewModel>()
        val accounts = koin.get<AuthRepository>()
        runBlocking {
            ApiBaseUrl.value = api
            withTimeout(20_000) { while (auth.state.value.isInitializing) delay(20) }
            // Both accounts sign in as the connect screen does, which takes none of the events.
            val admin = accounts.loginWithUsernamePassword(UsernamePasswordLoginRequest("demo", "demo", "test_client"), api)
            auth.handleExternalAuthSuccess(admin)
            auth.handleExternalTokenAuth(admin.jwtToken, "demo")
            // No one takes the view model's events in this test, so state is polled every 20 ms
            // for up to 20 s instead.
            withTimeout(20_000) { while (auth.state.value.user?.isAdmin != true) delay(20) }
            koin.get<AdminRepository>().createUser(AdminCreateUserRequest("New Reader", "reader@example.com", "reader"))
            // The OTP is read from what the server printed when the account was created.
            val code = server.printed(Regex("otp code for reader@example.com: (\\d+)"))
            val reader = accounts.verifyEmailOtp(EmailOtpVerifyRequest("reader@example.com", code), api)
            auth.handleExternalAuthSuccess(reader)
            auth.handleExternalTokenAuth(reader.jwtToken, "reader")
            withTimeout(20_000) { while (!auth.state.value.mustChangePassword) delay(20) }
            // Written before setContent, so the setting is stored before the app is first
            // composed.
            koin.get<SettingsManager>().updateHasSeenFtue(true)
        }
        runComposeUiTest {
            setContent { DesktopLibrarianApp() }
            waitUntilAtLeastOneExists(hasText(getString("auth_must_change_password")), 20_000)
            // The bar's Library button leaves the password screen; the app brings it back.
            runOnUiThread { onNodeWithContentDescription("Library").performClick() }
            waitForIdle()
            waitUntilAtLeastOneExists(hasText(getString("auth_must_change_password")), 20_000)
            onNodeWithText(getString("auth_new_password")).performTextInput("new-secret")
            onNodeWithText(getString("auth_confirm_password")).performTextInput("new-secret")
            // The text alone could match more than one node; adding the click action selects the
            // button.
            onNode(hasClickAction() and hasText(getString("auth_change_password"))).performClick()

            waitUntilDoesNotExist(hasText(getString("auth_must_change_password")), 20_000)
            assertFalse(auth.state.value.mustChangePassword)
        }
        // A fresh login with the new password checks the server side. "== true" treats a null flag
        // the same as false.
        val again = runBlocking { accounts.loginWithUsernamePassword(UsernamePasswordLoginRequest("reader", "new-secret", "test_client"), api) }
        assertFalse(again.mustChangePassword == true)
    }

    /**
     * Uses the event flow step by step. After the reader's sign-in and token handover, the next
     * event must be MustChangePassword, and signOut must both emit SignOutSuccess and clear the
     * flag.
     */
    @Test
    fun anAccountThatMustChangeItsPasswordStillMustAfterConnectingUntilItSignsOut() = runBlocking {
        StandIn("draroren_server.py", "--samples", samples).use { server ->
            val koin = startApp()
            val auth = signInAsAdmin(koin, server)
            koin.get<AdminRepository>().createUser(AdminCreateUserRequest("New Reader", "reader@example.com", "reader"))
            val code = server.printed(Regex("otp code for reader@example.com: (\\d+)"))
            val login = koin.get<AuthRepository>().verifyEmailOtp(EmailOtpVerifyRequest("reader@example.com", code), server.url + "/api/v1")

            // As the connect screen does: the sign-in answer, then the token of the saved connection.
            auth.handleExternalAuthSuccess(login)
            // Takes the event caused by the auth success, so the next first() sees only what the
            // token handover emits.
            withTimeout(20_000) { auth.events.first() }
            auth.handleExternalTokenAuth(login.jwtToken, "reader")

            // An event of any other kind arriving first fails this assertion.
            assertEquals(AuthEvent.MustChangePassword, withTimeout(20_000) { auth.events.first() })
            assertTrue(auth.state.value.mustChangePassword)

            // The password screen shows while the flag is up, so signing out lowers it for the next sign-in.
            auth.signOut()
            assertEquals(AuthEvent.SignOutSuccess, withTimeout(20_000) { auth.events.first() })
            assertFalse(auth.state.value.mustChangePassword)
        }
    }
}
