/*
 * Registers the data and domain singletons with Koin, so each one is built once, on first request,
 * and then shared. Dependencies are found by type through get(), so every type asked for here must
 * be registered in some loaded module. BookDatabase feeds BookRepository, which then feeds the
 * add-to-library use case, the local combiner, the background metadata worker and the pending
 * contributions manager. MessageRepository gets its session check and notification presenter as
 * lambdas, so both are evaluated when called rather than when the repository is built.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.database.BookDatabaseImpl
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.ContributionApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.community.CommunityHistoryStore
import com.draroren.librarian.domain.community.CommunityNotificationCursorStore
import com.draroren.librarian.domain.community.MessageNotificationPresenter
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.library.AddToLibraryUseCase
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.BookRepositoryImpl
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.MessageRepositoryImpl
import com.draroren.librarian.domain.settings.SettingsManager
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module

val newRepositoryModule = module {

    // LibrarianDatabase and Json come from other modules; if either is missing, resolving
    // BookDatabase throws.
    single<BookDatabase> {
        BookDatabaseImpl(
            database = get<LibrarianDatabase>(),
            json = get<Json>()
        )
    }

    // getOrNull() takes its type from the parameter and yields null when nothing is bound, so the
    // repository can be built without a remote source.
    single<BookRepository> {
        BookRepositoryImpl(
            database = get<BookDatabase>(),
            metadataService = get<MetadataService>(),
            fileOperations = get<PlatformFileOperations>(),
            remoteRepository = getOrNull()
        )
    }

    single {
        AddToLibraryUseCase(
            bookRepository = get<BookRepository>()
        )
    }

    single {
        LocalLibraryCombiner(
            fileOps = get<PlatformFileOperations>(),
            metadataService = get<MetadataService>(),
            bookRepository = get<BookRepository>()
        )
    }

    single<MessageRepository> {
        // Resolved once when the repository is created and captured by the login check
        val tokenManager = get<TokenManager>()
        // The presenter is looked up on each call, not captured, so it is null whenever none is
        // registered at that moment.
        MessageRepositoryImpl(
            api = get<MessageApi>(),
            store = get<CommunityHistoryStore>(),
            cursorStore = get<CommunityNotificationCursorStore>(),
            hasSession = { tokenManager.hasValidToken() },
            presenterProvider = { getKoin().getOrNull<MessageNotificationPresenter>() }
        )
    }

    single {
        BackgroundMetadataWorker(bookRepository = get<BookRepository>())
    }

    single {
        // Uses the unqualified HttpClient, not the one named "authenticated".
        CoverLookupService(bookApi = get<BookApi>(), httpClient = get<HttpClient>())
    }

    // ContributionApi sends and reads the signed-in user's edits, so it takes the client that adds
    // the sign-in token.
    single {
        ContributionApi(httpClient = get<HttpClient>(named("authenticated")))
    }

    // Shares the same BookRepository instance as the other consumers above.
    single {
        PendingContributionsManager(
            settingsManager = get<SettingsManager>(),
            bookRepository = get<BookRepository>(),
            contributionApi = get<ContributionApi>()
        )
    }

}
