/*
 * Starts the same three Koin modules as the app on a temporary user home, then resolves eight
 * types that the app shell asks for. The test fails if any of them, or anything it depends on,
 * cannot be built. tearDown stops the container and restores user.home, so later tests can call
 * startKoin again.
 */
package com.draroren.librarian.start

import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.sync.PositionSyncManager
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNotNull
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// The container that main() starts resolves the objects the app shell asks for first.
class StartKoinGraphTest {
    /**
     * Captured at construction, before the test replaces the property.
     */
    private val realHome = System.getProperty("user.home")

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
    }

    @Test
    fun startKoinResolvesTheMainObjects() {
        // A fresh user home, so the app's files go to a temporary folder.
        System.setProperty("user.home", Files.createTempDirectory("librarian-home").toString())
        // get throws when a definition or one of its dependencies cannot be resolved, so each line
        // below fails at the type that breaks.
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin

        assertNotNull(koin.get<SettingsManager>())
        assertNotNull(koin.get<BackendManager>())
        assertNotNull(koin.get<AuthViewModel>())
        assertNotNull(koin.get<EventSyncManager>())
        assertNotNull(koin.get<PositionSyncManager>())
        assertNotNull(koin.get<PlayerViewModel>())
        assertNotNull(koin.get<LibraryViewModel>())
        assertNotNull(koin.get<StatisticsViewModel>())
    }
}
