/*
 * Registers the badge API client and the BadgeRepository implementation as Koin singletons. The
 * client gets the "authenticated" dependency and a DeviceIdProvider; the repository gets a
 * SettingsManager, or null when none is registered.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.remote.BadgeApi
import com.draroren.librarian.data.repository.BadgeRepositoryImpl
import com.draroren.librarian.domain.badges.BadgeRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.DeviceIdProvider

import org.koin.core.qualifier.named
import org.koin.dsl.module

val badgeModule =
    module {
        single {
            BadgeApi(
                get(named("authenticated")),
                get<DeviceIdProvider>(),
            )
        }

        single<BadgeRepository> {
            BadgeRepositoryImpl(
                get(),
                getOrNull<SettingsManager>(),
            )
        }
    }
