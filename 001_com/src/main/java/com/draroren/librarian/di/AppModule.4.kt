package com.draroren.librarian.di

import com.draroren.librarian.domain.backend.BookDeepLinkGate
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.backend.LiteServerBannerController
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.library.matching.BookMatchViewModel
import com.draroren.librarian.ui.screens.notes.NotesViewModel
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.settings.isLiteServerGraduatedForProduction
import com.draroren.librarian.ui.screens.settings.tagfilters.TagFiltersViewModel
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.util.getBuildInfo
import com.draroren.librarian.util.getPlatformName
import org.koin.dsl.module

/**
 * Each factory definition builds a new instance on every resolution, so these view models keep no
 * state between screens.
 */
val uiModule = module {
    factory { BookMatchViewModel(get(), get()) }

    // NotesViewModel with file operations
    factory {
        NotesViewModel(
            noteRepository = get(),
            bookRepository = get(),
            platformFileOperations = get(),
        )
    }

    // Tag filter settings ViewModel
    factory { TagFiltersViewModel(get()) }

    // Custom skin editor; token and settings are optional
    factory { SkinEditorViewModel(get<SkinManager>(), get(), get(), get(), getOrNull(), getOrNull<SettingsManager>()) }

    single {
        BugReportManager(
            get(),
            get(),
            get(),
            getOrNull(),
            // Builds without build info report as "development"
            getBuildInfo()?.versionName ?: "development",
            getPlatformName(),
            get(),
            getOrNull(),
        )
    }

    single { ConnectLinkGate(get()) }

    single { BookDeepLinkGate() }

    // Passed as a lambda so the graduation check runs whenever the controller calls it, rather
    // than once when this singleton is created.
    single { LiteServerBannerController(get(), get(), { isLiteServerGraduatedForProduction() }) }

    // Declared single, unlike the other view models, so every consumer shares one player instance.
    // The two getOrNull() slots become null when no definition is registered.
    single {
        PlayerViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            getOrNull(),
            getOrNull(),
            get(),
        )
    }
}
