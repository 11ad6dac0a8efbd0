package com.draroren.librarian.di

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.AuthInterceptor
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AdminRepository
import com.draroren.librarian.data.repository.AdminRepositoryImpl
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.AuthRepositoryImpl
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.data.repository.BookRepositoryImpl
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.data.repository.PlayQueueRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.debug.NetworkTrackerPlugin
import com.draroren.librarian.domain.debug.NetworkTrackerSkipBody
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.CompactJson
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.createHttpEngine

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import org.koin.core.qualifier.named
import org.koin.dsl.module

// Shared dependency injection module using Koin

val sharedModule = module {

    // Used by PlayQueueRepository only. The HTTP clients serialize with CompactJson instead.
    // Unknown keys are ignored, so extra stored fields do not fail decoding. encodeDefaults writes
    // fields even when they hold default values.
    single<Json> {
        Json {
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    single<HttpClient> {
        val settingsManager = get<SettingsManager>()
        val config = get<Config>()
        val currentSettings = settingsManager.settings.value

        val customUrl = currentSettings.apiUrl
        // Resolved only when this singleton is first built, so a later apiUrl change in settings
        // does not update ApiBaseUrl here. A blank custom URL, including whitespace-only, falls
        // back to the configured default.
        ApiBaseUrl.value = if (customUrl.isBlank()) config.apiBaseUrl else customUrl

        SkinsBaseUrl.value = config.skinsBaseUrl

        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(CompactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                header("Content-Type", "application/json")
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
        }
    }

    // Same setup as the default client plus AuthInterceptor. Repositories that take the default
    // client (auth, admin) send requests without it.
    single<HttpClient>(named("authenticated")) {
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(CompactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                header("Content-Type", "application/json")
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
            install(AuthInterceptor) {
                // The AuthViewModel is resolved once, when this client singleton is created.
                authViewModel = get<AuthViewModel>()
            }
        }
    }

    single<HttpClient>(named("streaming")) {
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(CompactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                header("Content-Type", "application/json")
                // Every request from this client carries the NetworkTrackerSkipBody flag, which
                // NetworkTrackerPlugin can read.
                attributes.put(NetworkTrackerSkipBody, true)
            }
            install(HttpTimeout) {
                // Null removes the overall request limit so long streams are not cut off. Stalls
                // are still caught by the 120-second socket timeout.
                requestTimeoutMillis = null
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 120_000
            }
            install(AuthInterceptor) {
                authViewModel = get<AuthViewModel>()
            }
        }
    }

    single<BookRepository> {
        BookRepositoryImpl(
            client = get<HttpClient>(named("authenticated")),
            database = get<BookDatabase>(),
            api = get<BookApi>(),
            deviceIdProvider = get<DeviceIdProvider>(),
            blockRepository = get<BlockRepository>()
        )
    }

    // getOrNull lets this repository build without a registered SettingsManager, passing null
    // instead.
    single<AuthRepository> { AuthRepositoryImpl(get<HttpClient>(), get<TokenManager>(), getOrNull<SettingsManager>()) }

    single<AdminRepository> { AdminRepositoryImpl(get<HttpClient>(), get<TokenManager>()) }

    single<PlayQueueRepository> { PlayQueueRepositoryImpl(get<LibrarianDatabase>(), get<Json>()) }

}
