package com.draroren.librarian.start

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.navigation.getBottomNavScreens
import com.draroren.librarian.ui.navigation.librarianNavGraph
import com.draroren.librarian.util.AppConfig
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// Every destination the app's graph registers opens without an exception.
@OptIn(ExperimentalTestApi::class)
class NavGraphRoutesTest {
    private val realHome = System.getProperty("user.home")

    @AfterTest
    fun tearDown() {
        AppConfig.backendManager = null
        stopKoin()
        System.setProperty("user.home", realHome)
    }

    // Opening all the routes in turn takes longer than the test's default minute on a loaded machine.
    @Test
    fun everyRouteOpens() = runComposeUiTest(testTimeout = 5.minutes) {
        System.setProperty("user.home", Files.createTempDirectory("librarian-home").toString())
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        // A backend with BROWSE gives the browse screens a source: an Audiobookshelf entry that
        // points at a closed local port.
        runBlocking {
            koin.get<SettingsManager>().addBackend(AudiobookshelfConfig(serverUrl = "http://localhost:9", apiToken = "t"))
        }
        AppConfig.backendManager = koin.get<BackendManager>()
        waitUntil(timeoutMillis = 10_000) { AppConfig.enableBrowse }
        lateinit var navController: NavHostController
        setContent {
            navController = rememberNavController()
            NavHost(navController = navController, startDestination = Screen.Library.route) {
                librarianNavGraph(navController, AppSettings(), isLandscape = true)
            }
        }
        waitForIdle()
        // Each pattern gets a date for its date arguments and "1" for every other argument.
        val routes = navController.graph.nodes.let { nodes ->
            (0 until nodes.size()).mapNotNull { nodes.valueAt(it).route }
        }
        val dateArgs = setOf("endDate", "dayPeriod")
        for (pattern in routes) {
            val route = pattern.replace(Regex("\\{([^}]+)\\}")) {
                if (it.groupValues[1] in dateArgs) "2026-01-01" else "1"
            }
            runOnUiThread { navController.navigate(route) }
            waitForIdle()
            // "settings_account" also matches its "?focus=" twin, which navigation prefers; both
            // show the same screen, so only the path is compared.
            assertEquals(pattern.substringBefore('?'), navController.currentDestination?.route?.substringBefore('?'))
        }
    }

    // The graph is built before any server is connected; the Browse tab that appears after the
    // first sign-in of the run opens the dashboard.
    @Test
    fun browseTabOpensAfterFirstSignIn() = runComposeUiTest {
        System.setProperty("user.home", Files.createTempDirectory("librarian-home").toString())
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        AppConfig.backendManager = koin.get<BackendManager>()
        lateinit var navController: NavHostController
        setContent {
            navController = rememberNavController()
            NavHost(navController = navController, startDestination = Screen.Library.route) {
                librarianNavGraph(navController, AppSettings(), isLandscape = true)
            }
        }
        waitForIdle()
        runBlocking {
            koin.get<SettingsManager>().addBackend(AudiobookshelfConfig(serverUrl = "http://localhost:9", apiToken = "t"))
        }
        waitUntil(timeoutMillis = 10_000) { AppConfig.enableBrowse }
        // The bar's tabs now start with Browse; a tap navigates to the tab's route.
        val tab = getBottomNavScreens().first()
        runOnUiThread { navController.navigate(tab.route) }
        waitForIdle()
        assertEquals(Screen.Browse.route, navController.currentDestination?.route)
    }
}
