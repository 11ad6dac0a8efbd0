/*
 * Declares the Koin dependency graph: UI singletons are grouped in a private module, then merged
 * with the shared, badge, repository and platform modules into one public appModule.
 */
package com.draroren.librarian.di

import com.draroren.librarian.util.UserErrorMessageInstaller
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * singleOf builds each class through its constructor, resolving every parameter from the graph, so
 * each view model exists once per Koin container.
 */
private val uiModule = module {
    singleOf(::FontProvider)
    singleOf(::BrowseViewModel)
    singleOf(::MakeExchangeViewModel)
    singleOf(::BountyViewModel)
    singleOf(::FriendsViewModel)
    singleOf(::ChatViewModel)
    singleOf(::MyProfitLossViewModel)
    singleOf(::ProfileViewModel)
}

/**
 * uiModule is private, so it reaches Koin only through the includes list here.
 */
val appModule: Module = module {
    single { UserErrorMessageInstaller() }
    includes(
        sharedModule,
        badgeModule,
        badgeV2Module,
        newRepositoryModule,
        platformModule,
        uiModule,
        badgeUiModule,
        communityUiModule,
    )
}
