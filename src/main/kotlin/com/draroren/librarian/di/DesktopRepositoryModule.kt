/*
 * Registers desktop singletons with Koin: a cover image resolver, file operations built on the
 * settings manager, and a metadata service that combines those file operations with three
 * extractors. SettingsManager and the extractors must be defined in another loaded module, or Koin
 * fails on first request.
 */
package com.draroren.librarian.di

import com.draroren.librarian.domain.cover.CoverImageResolver
import com.draroren.librarian.domain.cover.DesktopCoverImageResolver
import com.draroren.librarian.domain.metadata.DesktopFileOperations
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformAudioExtractor
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.settings.SettingsManager
import org.koin.dsl.module

val desktopRepositoryModule = module {
    // Desktop-specific cover image resolver
    single<CoverImageResolver> { DesktopCoverImageResolver() }

    // Bound to the interface, so MetadataService below gets this same instance.
    single<PlatformFileOperations> { DesktopFileOperations(get<SettingsManager>()) }

    // Registered under its concrete type, since no interface type is given.
    single {
        MetadataService(
            get<PlatformFileOperations>(),
            get<PlatformAudioExtractor>(),
            get<PlatformMetadataExtractor>(),
            get<SharedMetadataExtractor>()
        )
    }
}
