package com.draroren.librarian.di

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.CommunityApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BlockRepositoryImpl
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.BookListRepositoryImpl
import com.draroren.librarian.data.repository.DailyStatsRepositoryImpl
import com.draroren.librarian.data.repository.DatabaseCommunityHistoryStore
import com.draroren.librarian.data.repository.DatabaseCommunityNotificationCursorStore
import com.draroren.librarian.data.repository.EventRepositoryImpl
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.data.repository.NoteRepositoryImpl
import com.draroren.librarian.data.repository.PlaylistNoteRepository
import com.draroren.librarian.data.repository.PlaylistNoteRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.auth.AppleAuthClient
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.DiscordAuthClient
import com.draroren.librarian.domain.auth.GoogleAuthClient
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.community.CommunityHistoryRepository
import com.draroren.librarian.domain.community.CommunityHistoryStore
import com.draroren.librarian.domain.community.CommunityNotificationCursorStore
import com.draroren.librarian.domain.community.CommunityNotificationPresenter
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Private factory functions of the shared Koin module that build the repositories,
// the community API, the stores and the auth view model.
private fun createPlaylistNoteRepository(scope: Scope, parameters: ParametersHolder): PlaylistNoteRepository =
    PlaylistNoteRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get())

/**
 * The untyped last get() is resolved from the constructor's declared parameter type.
 */
private fun createNoteRepository(scope: Scope, parameters: ParametersHolder): NoteRepository =
    NoteRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get<BookDatabase>(), scope.get())

private fun createBlockRepository(scope: Scope, parameters: ParametersHolder): BlockRepository =
    BlockRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get())

private fun createBookListRepository(scope: Scope, parameters: ParametersHolder): BookListRepository =
    BookListRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get<BookDatabase>(), scope.get())

/**
 * Requests go through the HttpClient registered under the "authenticated" qualifier, not the
 * default HttpClient binding.
 */
private fun createCommunityApi(scope: Scope, parameters: ParametersHolder): CommunityApi =
    CommunityApi(scope.get<HttpClient>(named("authenticated")))

private fun createCommunityNotificationCursorStore(scope: Scope, parameters: ParametersHolder): CommunityNotificationCursorStore =
    DatabaseCommunityNotificationCursorStore(scope.get<LibrarianDatabase>())

private fun createCommunityRepository(scope: Scope, parameters: ParametersHolder): CommunityRepository {
    // Authentication is checked through a lambda so the repository sees the current token state
    // rather than a value fixed at creation.
    val tokenManager = scope.get<TokenManager>()
    return CommunityRepository(
        communityApi = scope.get<CommunityApi>(),
        cursorStore = scope.get<CommunityNotificationCursorStore>(),
        isAuthenticated = { tokenManager.hasValidToken() },
        // The presenter is optional and resolved from the root scope on each use.
        notificationPresenter = {
            scope.getKoin().getOrNull<CommunityNotificationPresenter>()
        },
    )
}

private fun createCommunityHistoryStore(scope: Scope, parameters: ParametersHolder): CommunityHistoryStore =
    DatabaseCommunityHistoryStore(scope.get<LibrarianDatabase>())

private fun createCommunityHistoryRepository(scope: Scope, parameters: ParametersHolder): CommunityHistoryRepository {
    // TokenManager is resolved once, but the lambda asks hasValidToken() on every call, so expiry
    // or sign-out is seen without rebuilding this repository.
    val tokenManager = scope.get<TokenManager>()
    return CommunityHistoryRepository(
        messageApi = scope.get<MessageApi>(),
        fareApi = scope.get<CommunityApi>(),
        historyStore = scope.get<CommunityHistoryStore>(),
        isAuthenticated = { tokenManager.hasValidToken() },
        beaconEnabled = { scope.get<MessageRepository>().currentCapabilities().enabled },
    )
}

private fun createEventRepository(scope: Scope, parameters: ParametersHolder): EventRepository =
    EventRepositoryImpl(scope.get<LibrarianDatabase>())

private fun createDailyStatsRepository(scope: Scope, parameters: ParametersHolder): DailyStatsRepository =
    DailyStatsRepositoryImpl(scope.get<LibrarianDatabase>())

/**
 * Apple and Discord clients may have no binding; getOrNull passes null then, while the Google
 * client, AuthRepository and TokenManager are required and creation throws without them.
 */
private fun createAuthViewModel(scope: Scope, parameters: ParametersHolder): AuthViewModel =
    AuthViewModel(
        googleAuthClient = scope.get<GoogleAuthClient>(),
        authRepository = scope.get<AuthRepository>(),
        tokenManager = scope.get<TokenManager>(),
        appleAuthClient = scope.getOrNull<AppleAuthClient>(),
        discordAuthClient = scope.getOrNull<DiscordAuthClient>(),
    )
