package com.draroren.librarian.start

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.navigation.librarianNavGraph
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// Every destination the app's graph registers opens without an exception.
@OptIn(ExperimentalTestApi::class)
class NavGraphRoutesTest {
    private val realHome = System.getProperty("user.home")

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
    }

    @Test
    fun everyRouteOpens() = runComposeUiTest {
        System.setProperty("user.home", Files.createTempDirectory("librarian-home").toString())
        startKoin { modules(appModule, desktopModule, desktopSharedModule) }
        lateinit var navController: NavHostController
        setContent {
            navController = rememberNavController()
            NavHost(navController = navController, startDestination = Screen.Library.route) {
                librarianNavGraph(navController, AppSettings(), isLandscape = true)
            }
        }
        waitForIdle()
        // Each pattern gets "1" for every argument.
        val routes = navController.graph.nodes.let { nodes ->
            (0 until nodes.size()).mapNotNull { nodes.valueAt(it).route }
        }
        for (pattern in routes) {
            val route = pattern.replace(Regex("\\{[^}]+\\}"), "1")
            runOnUiThread { navController.navigate(route) }
            waitForIdle()
            assertEquals(pattern, navController.currentDestination?.route)
        }
    }
}
