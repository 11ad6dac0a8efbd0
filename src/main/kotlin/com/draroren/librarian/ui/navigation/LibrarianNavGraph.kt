/*
 * Builds the app's Compose Navigation graph. librarianNavGraph pairs each route pattern with its
 * typed arguments and a content block. That block reads the arguments from the NavBackStackEntry
 * and hands them to a screen. Values travel from route strings (made by the Screen helpers or
 * written inline, such as "series_by_author/…") through NavType parsing into the getIntArgOr,
 * getLongArgOr and getStringArgOr readers. On the way, sentinels such as -1, 0 or a blank string
 * usually become null before they reach a screen. Screens leave through callbacks that call
 * navigate or popBackStack, many of them through the private helpers shared with the book-details
 * route. A few destinations build view models with remember keyed on a backend id, or tie work to
 * the destination through rememberCoroutineScope and DisposableEffect.
 */
package com.draroren.librarian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.data.remote.dto.AdminUserDto
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.library.AddToLibraryUseCase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.screens.admin.AdminScreen
import com.draroren.librarian.ui.screens.admin.AdminUserTagFiltersScreen
import com.draroren.librarian.ui.screens.admin.AdminUsersScreen
import com.draroren.librarian.ui.screens.auth.ForcePasswordChangeScreen
import com.draroren.librarian.ui.screens.badges.BadgeScreen
import com.draroren.librarian.ui.screens.browse.BrowseScreen
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailScreen
import com.draroren.librarian.ui.screens.browse.DriveLibraryScreen
import com.draroren.librarian.ui.screens.browse.DriveLibraryViewModel
import com.draroren.librarian.ui.screens.browse.RecentlyAddedScreen
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseScreen
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseViewModel
import com.draroren.librarian.ui.screens.browse.author.AuthorListScreen
import com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorScreen
import com.draroren.librarian.ui.screens.browse.favorites.FavoritesScreen
import com.draroren.librarian.ui.screens.browse.genre.AuthorsByGenreScreen
import com.draroren.librarian.ui.screens.browse.genre.GenreListScreen
import com.draroren.librarian.ui.screens.browse.series.BookListScreen
import com.draroren.librarian.ui.screens.browse.series.SeriesListScreen
import com.draroren.librarian.ui.screens.community.RecommendationsScreen
import com.draroren.librarian.ui.screens.contributions.PendingContributionsScreen
import com.draroren.librarian.ui.screens.coverbrowser.CoverBrowserScreen
import com.draroren.librarian.ui.screens.debug.LogViewerScreen
import com.draroren.librarian.ui.screens.debug.RequestDetailScreen
import com.draroren.librarian.ui.screens.debug.RequestTrackerScreen
import com.draroren.librarian.ui.screens.debug.ServiceLogViewerScreen
import com.draroren.librarian.ui.screens.details.BookDetailsScreen
import com.draroren.librarian.ui.screens.fileviewer.FileViewerScreen
import com.draroren.librarian.ui.screens.ftue.FtueScreen
import com.draroren.librarian.ui.screens.goals.GoalDetailScreen
import com.draroren.librarian.ui.screens.goals.GoalsScreen
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.library.LibraryScreen
import com.draroren.librarian.ui.screens.library.SplitBookScreen
import com.draroren.librarian.ui.screens.lists.ListDetailScreen
import com.draroren.librarian.ui.screens.lists.ListsScreen
import com.draroren.librarian.ui.screens.messages.HistoryScreen
import com.draroren.librarian.ui.screens.messages.MessagesRoute
import com.draroren.librarian.ui.screens.notes.NotesScreen
import com.draroren.librarian.ui.screens.player.FontPickerScreen
import com.draroren.librarian.ui.screens.player.LookAndFeelScreen
import com.draroren.librarian.ui.screens.player.PlayerBackgroundBrowserScreen
import com.draroren.librarian.ui.screens.player.PlayerScreen
import com.draroren.librarian.ui.screens.player.SkinBrowserScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistDetailScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistsScreen
import com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel
import com.draroren.librarian.ui.screens.profile.ProfileEditScreen
import com.draroren.librarian.ui.screens.profile.ProfileEditViewModel
import com.draroren.librarian.ui.screens.queue.QueueManagerScreen
import com.draroren.librarian.ui.screens.search.SearchScreen
import com.draroren.librarian.ui.screens.settings.ApiSelectionScreen
import com.draroren.librarian.ui.screens.settings.AudiobookshelfConfigScreen
import com.draroren.librarian.ui.screens.settings.AutomationIntentsGuideScreen
import com.draroren.librarian.ui.screens.settings.BackendDetailScreen
import com.draroren.librarian.ui.screens.settings.BackendPickerScreen
import com.draroren.librarian.ui.screens.settings.BlockedItemsScreen
import com.draroren.librarian.ui.screens.settings.BluetoothSettingsScreen
import com.draroren.librarian.ui.screens.settings.ConnectedServicesScreen
import com.draroren.librarian.ui.screens.settings.DraroRenLiteConfigScreen
import com.draroren.librarian.ui.screens.settings.DraroRenServerConfigScreen
import com.draroren.librarian.ui.screens.settings.DropboxConfigScreen
import com.draroren.librarian.ui.screens.settings.GoogleDriveConfigScreen
import com.draroren.librarian.ui.screens.settings.JellyfinConfigScreen
import com.draroren.librarian.ui.screens.settings.LocalFolderConfigScreen
import com.draroren.librarian.ui.screens.settings.PlexConfigScreen
import com.draroren.librarian.ui.screens.settings.SettingsScreen
import com.draroren.librarian.ui.screens.settings.UIConfigurationScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AboutSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AccountSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AudioSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.DiagnosticsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.DownloadsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.IntegrationsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.NotificationsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.PlaybackSettingsScreen
import com.draroren.librarian.ui.screens.settings.tagfilters.TagFiltersScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.ui.screens.skins.MySkinsScreen
import com.draroren.librarian.ui.screens.skins.SkinDetailScreen
import com.draroren.librarian.ui.screens.skins.SkinGalleryScreen
import com.draroren.librarian.ui.screens.statistics.ActivityHistoryScreen
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryScreen
import com.draroren.librarian.ui.screens.statistics.ListeningCalendarScreen
import com.draroren.librarian.ui.screens.statistics.StatisticsScreen
import com.draroren.librarian.ui.screens.themes.ThemeBrowserScreen
import com.draroren.librarian.ui.screens.themes.ThemeEditorScreen
import com.draroren.librarian.ui.screens.themes.ThemeGalleryScreen
import com.draroren.librarian.ui.screens.timeline.DayTimelineScreen
import com.draroren.librarian.ui.screens.timeline.DayTimelineViewModel
import com.draroren.librarian.ui.screens.timeline.TimelineScreen
import com.draroren.librarian.ui.screens.timeline.TimelineViewModel
import com.draroren.librarian.ui.util.getIntArgOr
import com.draroren.librarian.ui.util.getLongArgOr
import com.draroren.librarian.ui.util.getStringArgOr
import com.draroren.librarian.util.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Optional `focus` argument shared by the focusable Settings routes. */
val focusNavArgument: List<NamedNavArgument> = listOf(
    navArgument("focus") {
        // Being nullable with a "" default lets a route declare the focus query and still match
        // when it is left off. Readers go through settingsFocus, so null, "" and whitespace all
        // end up as null.
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/** Builds a Settings route that accepts the optional `?focus=` param. */
fun focusableSettingsRoute(baseRoute: String): String =
    "$baseRoute?focus={focus}"

/**
 * Reads the current `focus` nav argument. Returns null when no
 * argument was passed or it is blank.
 */
fun NavBackStackEntry.settingsFocus(): String? =
    getStringArgOr("focus", "").ifBlank { null }

/**
 * Registers every destination on this builder. The discovery routes are registered whatever
 * AppConfig.enableBrowse says, because the graph is built once and a server can be connected later
 * in the run; the flag gates the Browse tab and the ways into them.
 */
fun NavGraphBuilder.librarianNavGraph(
    navController: NavHostController,
    settings: AppSettings,
    isLandscape: Boolean
) {
    val boundary = if (isLandscape) " (landscape)" else " (portrait)"
    // --- Discovery ---
    composable(Screen.Browse.route, content = browseDestination(navController))

    // Recently Added
    composable(Screen.RecentlyAdded.route, content = recentlyAddedDestination(navController))

    // Full list for a discovery shelf.
    composable(
        route = "discovery_shelf_detail/{shelfKey}/{title}",
        arguments = DISCOVERY_SHELF_NAV_ARGS,
        content = discoveryShelfDestination(navController),
    )

    // Both query arguments are optional, so a bare Screen.Search.route also matches this
    // destination.
    composable(
        route = Screen.Search.route + "?filter={filter}&query={query}",
        arguments = SEARCH_NAV_ARGS,
        content = searchDestination(navController),
    )

    // Library, Statistics and Activity History take no arguments. Their content blocks come from
    // the private *Destination factories further down, which return the lambda instead of
    // declaring it inline.
    composable(Screen.Library.route, content = libraryDestination(navController))

    composable(Screen.Statistics.route, content = statisticsDestination(navController))

    composable(Screen.ActivityHistory.route, content = activityHistoryDestination(navController))

    // The defaults in LISTENING_CALENDAR_NAV_ARGS (0, "" and "") are the values that
    // listeningCalendarDestination turns into null or false, so the calendar can open with nothing
    // preset.
    composable(
        route = Screen.ListeningCalendar.route,
        arguments = LISTENING_CALENDAR_NAV_ARGS,
        content = listeningCalendarDestination(navController),
    )

    // Carries an optional dir query argument. The "player/{bookId}" destination below is a
    // separate entry in the graph.
    composable(
        route = Screen.Player.route + "?dir={dir}",
        arguments = PLAYER_DIR_NAV_ARGS,
        content = playerDirDestination(navController),
    )

    // bookId is a required Int path segment. startPosition is a Long query argument whose -1
    // default is the sentinel that playerDestination drops.
    composable(
        route = "player/{bookId}?startPosition={startPosition}",
        arguments = PLAYER_NAV_ARGS,
        content = playerDestination(navController),
    )

    // Badges Screen
    composable(Screen.Badges.route) {
        BadgeScreen(navController = navController)
    }

    // API Selection Screen
    composable("api_selection") {
        ApiSelectionScreen(onNavigateBack = { navController.popBackStack() })
    }

    composable(Screen.ProfileEdit.route) {
        val viewModel = koinInject<ProfileEditViewModel>()
        ProfileEditScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }

    // onGoalClick pushes the route built by Screen.goalDetail. The GoalDetail destination below
    // reads it back as the IntType "goalId", so back from the detail returns to this list.
    composable(Screen.Goals.route) {
        val viewModel = koinInject<GoalsViewModel>()
        GoalsScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() },
            onGoalClick = { goalId -> navController.navigate(Screen.goalDetail(goalId)) }
        )
    }

    composable(
        route = Screen.GoalDetail.route,
        arguments = listOf(navArgument("goalId") { type = NavType.IntType })
    ) { backStackEntry ->
        val goalId = backStackEntry.getIntArgOr("goalId", 0)
        val viewModel = koinInject<GoalsViewModel>()
        GoalDetailScreen(
            goalId = goalId,
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() }
        )
    }

    composable(Screen.Playlists.route) {
        val vm: PlaylistsViewModel = koinInject()
        PlaylistsScreen(
            model = vm,
            onBack = { navController.popBackStack() },
            onPlaylistClick = { id -> navController.navigate(Screen.playlistDetail(id)) }
        )
    }
    // playlistId is a required IntType path argument. Screen.playlistDetail(id) from the list
    // above builds it, and 0 is the fallback handed to getIntArgOr.
    composable(
        Screen.PlaylistDetail.route,
        arguments = listOf(navArgument("playlistId") { type = NavType.IntType })
    ) { backStackEntry ->
        val playlistId = backStackEntry.getIntArgOr("playlistId", 0)
        val vm: PlaylistsViewModel = koinInject()
        // Books here are opened straight in the player by bookId, whereas history and
        // recommendations open book details by their server book id.
        PlaylistDetailScreen(
            playlistId = playlistId,
            model = vm,
            onBack = { navController.popBackStack() },
            onBookClick = { bookId -> navController.navigate(Screen.player(bookId)) }
        )
    }
    // The history screen is pushed on top of Messages, so its back action pops straight back here.
    composable(Screen.Messages.route) {
        MessagesRoute(
            onBack = { navController.popBackStack() },
            onOpenHistory = { navController.navigate(Screen.MessageHistory.route) }
        )
    }
    composable(Screen.MessageHistory.route) {
        HistoryScreen(
            onNavigateBack = { navController.popBackStack() },
            onOpenBook = { serverBookId ->
                navController.navigate(Screen.bookDetails(apiId = serverBookId))
            }
        )
    }
    composable(Screen.Recommendations.route) {
        RecommendationsScreen(
            onBack = { navController.popBackStack() },
            onBookClick = { serverBookId ->
                navController.navigate(Screen.bookDetails(apiId = serverBookId))
            }
        )
    }

    // The list, queue and timeline destinations are registered by the private NavGraphBuilder
    // extensions below. The day timeline gets two entries: one with a required dayPeriod path
    // segment and one without.
    addListsScreen(navController)
    addListDetailScreen(navController)
    addQueueScreen(navController)
    addTimelineScreen(navController)
    addDayTimelineScreen(navController)
    addDayTimelineNoArgScreen(navController)

    // Registers the settings root and its sub-pages. Most of them declare focusNavArgument and
    // read it through settingsFocus.
    settingsRoutes(navController)

    // Connected Services
    composable(Screen.ConnectedServices.route) {
        ConnectedServicesScreen(navController = navController)
    }

    // Backend Setup Screens
    composable(Screen.BackendPicker.route) {
        BackendPickerScreen(navController = navController)
    }
    // backendType is a required string path argument. The fallback "" only matters if
    // getStringArgOr finds no value, and the screen then gets an empty type.
    composable(
        route = Screen.BackendDetail.route,
        arguments = listOf(
            navArgument("backendType") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        // Creates a new backend of the given type.
        val backendType = backStackEntry.getStringArgOr("backendType", "")
        BackendDetailScreen(backendType = backendType, navController = navController)
    }
    composable(
        route = Screen.BackendDetailById.route,
        arguments = listOf(
            navArgument("backendId") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        // Opens an existing backend by its id; the type is left empty.
        val backendId = backStackEntry.getStringArgOr("backendId", "")
        BackendDetailScreen(
            backendType = "",
            navController = navController,
            backendId = backendId,
        )
    }
    // Dispatches to the config screen matching the backend type; unknown
    // types render nothing.
    composable(
        route = Screen.BackendConfig.route,
        arguments = listOf(
            navArgument("backendType") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        when (backStackEntry.getStringArgOr("backendType", "")) {
            "DRAROREN_SERVER" -> DraroRenServerConfigScreen(navController = navController)
            "DRAROREN_LITE" -> DraroRenLiteConfigScreen(navController = navController)
            "AUDIOBOOKSHELF" -> AudiobookshelfConfigScreen(navController = navController)
            "PLEX" -> PlexConfigScreen(navController = navController)
            "JELLYFIN" -> JellyfinConfigScreen(navController = navController)
            "GOOGLE_DRIVE" -> GoogleDriveConfigScreen(navController = navController)
            "DROPBOX" -> DropboxConfigScreen(navController = navController)
            "LOCAL_FOLDER" -> LocalFolderConfigScreen(navController = navController)
            else -> {}
        }
    }

    // ── Settings: Look & Feel ──────────────────────────────────
    composable(Routes.LookAndFeelWithFocus, arguments = focusNavArgument) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        // settingsFocus maps an absent or blank focus to null, so focusAnchor is either null or a
        // non-blank anchor name.
        LookAndFeelScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }

    // Skin browser
    composable("skin_browser") {
        SkinBrowserScreen(onBack = { navController.popBackStack() })
    }

    // focusNavArgument is declared here as well. Even when the route string carries no focus
    // value, the entry holds the default "", and settingsFocus turns it into null.
    composable(Routes.FontPicker, arguments = focusNavArgument) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        FontPickerScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }
    composable(Routes.ThemeBrowser, arguments = focusNavArgument) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        ThemeBrowserScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }
    // No focus argument is declared here, unlike the neighbouring Look & Feel, font and theme
    // browser routes.
    composable(Routes.PlayerBackgroundBrowser) {
        PlayerBackgroundBrowserScreen(navController = navController)
    }
    // Optional baseThemeId; a blank value opens the customizer without a base theme.
    composable(
        route = Screen.ThemeCustomizer.route + "?baseThemeId={baseThemeId}",
        arguments = listOf(
            navArgument("baseThemeId") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
        ),
    ) { backStackEntry ->
        val baseThemeId = backStackEntry.getStringArgOr("baseThemeId", "")
            .ifBlank { null }
        // An absent, null or blank id all reach the editor as null, so it never sees an empty
        // string as a theme id.
        ThemeEditorScreen(
            themeId = baseThemeId,
            onNavigateBack = { navController.popBackStack() },
        )
    }
    composable(Routes.SkinGallery) {
        SkinGalleryScreen(
            navController = navController,
        )
    }
    composable(Routes.ThemeGalleryFullscreen) {
        ThemeGalleryScreen(
            navController = navController,
        )
    }

    // Remote skin detail + related skins
    composable(
        route = "skin_detail/{skinId}",
        arguments = listOf(navArgument("skinId") { requiredStringArg() }),
    ) { backStackEntry ->
        skinDetailEntry(navController, backStackEntry)
    }

    // ── Skin editor ────────────────────────────────────────────────────────
    composable(
        route = Screen.SkinEditor.route,
        arguments = listOf(
            navArgument("editSkinId") { nullableStringArg() },
            navArgument("source") { sourceStarterArg() },
            navArgument("forkSourceId") { nullableForkArg() },
        ),
    ) { backStackEntry ->
        skinEditorEntry(navController, isLandscape, backStackEntry)
    }

    // ── Pending contributions ────────────────────────────────────────────────
    composable(Screen.PendingContributions.route) {
        pendingContributionsEntry(navController, it)
    }

    // ── Auth ─────────────────────────────────────────────────────────────────
    composable(Screen.ForcePasswordChange.route) {
        // Finishing the password change pops this destination. The call passes no separate back
        // callback.
        forcePasswordChangeEntry(navController, it)
    }

    // ── Admin ─────────────────────────────────────────────────────────────────
    composable(Screen.Admin.route) {
        // onOpenUsers pushes the user list on top of the admin screen, so leaving the list returns
        // here.
        AdminScreen(
            onBack = { navController.popBackStack() },
            onOpenUsers = { navController.navigate(Screen.AdminUsers.route) },
        )
    }

    composable(Screen.AdminUsers.route) {
        // adminUsersEntry wires each user's "manage filters" action to navigateToUserTagFilters,
        // which builds the route registered just below.
        adminUsersEntry(navController, it)
    }

    composable(Screen.TagFilters.route) {
        tagFiltersEntry(navController, it)
    }

    // Both segments are required strings. userName is filled by navigateToUserTagFilters, which
    // falls back from name to username to id.
    composable(
        route = "admin_user_tag_filters/{userId}/{userName}",
        arguments = listOf(
            navArgument("userId") { userIdArg() },
            navArgument("userName") { userNameArg() }
        )
    ) { backStackEntry ->
        val userId = backStackEntry.getStringArgOr("userId", "")
        val userName = backStackEntry.getStringArgOr("userName", "")
        // Arguments are passed by position: the user id, the display name, then a back callback
        // that pops this screen.
        AdminUserTagFiltersScreen(
            userId,
            userName,
            { navController.popBackStack() }
        )
    }

    // ── Audiobook Requests ───────────────────────────────────────────────────
    composable(Screen.RequestTracker.route) {
        RequestTrackerScreen(navController)
    }

    // The id travels as a string and is parsed to Long. "42" gives 42L, while a segment such as
    // "abc" fails toLongOrNull and becomes 0L.
    composable(
        route = "request_detail/{requestId}",
        arguments = listOf(navArgument("requestId") { type = NavType.StringType })
    ) { backStackEntry ->
        val requestId = backStackEntry.getStringArgOr("requestId", "0").toLongOrNull() ?: 0L
        RequestDetailScreen(navController, requestId)
    }

    // Split book
    composable(
        route = Screen.SplitBook.route,
        arguments = listOf(navArgument("bookId") { type = NavType.IntType })
    ) { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", -1)
        // Both callbacks given by position pop this screen, so either way out of the split flow
        // returns to the previous entry. -1 is the bookId fallback.
        SplitBookScreen(
            bookId,
            { navController.popBackStack() },
            { navController.popBackStack() }
        )
    }

    // ── Local listening history ───────────────────────────────────────────────
    composable(
        route = Screen.BookListeningHistory.route,
        arguments = listOf(
            navArgument("bookId") { type = NavType.IntType },
            navArgument("apiId") {
                // With the -1 default, a call that leaves apiId off reaches the screen as null. An
                // explicit 0 is also dropped by the takeIf below.
                type = NavType.IntType
                defaultValue = -1
            }
        )
    ) { backStackEntry ->
        // Only positive API ids are passed on to the screen
        BookListeningHistoryScreen(
            backStackEntry.getIntArgOr("bookId", -1),
            backStackEntry.getIntArgOr("apiId", -1).takeIf { it > 0 },
            { navController.popBackStack() }
        )
    }

    // ── Notes screen ──────────────────────────────────────────────────────────
    composable(
        route = Screen.Notes.route,
        arguments = listOf(navArgument("bookId") { type = NavType.IntType })
    ) { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", -1)
        // onJumpToPosition goes through jumpToNotePosition, so a player already on top is reused.
        // onOpenFileViewer passes this notes page's bookId into Screen.fileViewer.
        NotesScreen(
            bookId = bookId,
            onBackClick = { navController.popBackStack() },
            onJumpToPosition = { positionMs ->
                jumpToNotePosition(navController, bookId, positionMs)
            },
            onOpenFileViewer = { filePath, fileName ->
                navController.navigate(Screen.fileViewer(filePath, fileName, bookId))
            }
        )
    }

    // ── File viewer ──────────────────────────────────────────────────────────
    composable(
        route = Screen.FileViewer.route,
        arguments = listOf(
            navArgument("path") { type = NavType.StringType; defaultValue = "" },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
            navArgument("bookId") { optionalIntArg() },
        ),
    ) { backStackEntry ->
        fileViewerRoute(navController, backStackEntry)
    }

    // ── Log viewer ────────────────────────────────────────────────────────────
    composable(Screen.LogViewer.route) { backStackEntry ->
        logViewerRoute(navController, backStackEntry)
    }
    composable(Screen.ServiceLogViewer.route) { backStackEntry ->
        serviceLogViewerRoute(navController, backStackEntry)
    }

    // ── Contextual FTUE pages ────────────────────────────────────────────────
    composable(Screen.ShowFtue.route) { backStackEntry ->
        ftueRoute(navController, backStackEntry)
    }

    // ── My Skins ─────────────────────────────────────────────────────────────
    composable(Screen.MySkins.route) { backStackEntry ->
        mySkinsRoute(navController, backStackEntry)
    }

    // ── Book Details ──────────────────────────────────────────────────────────
    // The three ids are optional IntType arguments; -1 stands in for an absent one.
    composable(
        route = Screen.BookDetails.route,
        arguments = listOf(
            navArgument("bookId") { optionalIntArg() },
            navArgument("apiId") { optionalIntArg() },
            navArgument("localId") { optionalIntArg() },
        ),
    ) { backStackEntry ->
        bookDetailsRoute(navController, backStackEntry)
    }

    // ── Cover Browser ─────────────────────────────────────────────────────────
    composable(
        route = Screen.CoverBrowser.route,
        arguments = listOf(
            navArgument("bookId") { bookIdArg() },
            navArgument("url") { urlArg() },
        ),
    ) { backStackEntry ->
        CoverBrowserEntry(navController, backStackEntry)
    }

    // Discovery drill-down routes.
    composable(Screen.GenreList.route) { backStackEntry ->
        GenreListEntry(navController, backStackEntry)
    }

    // search is a nullable query argument with a null default, so "author_list" alone also
    // matches. AuthorListEntry turns a blank value into null.
    composable(
        route = "author_list?search={search}",
        arguments = listOf(navArgument("search") { searchArg() }),
    ) { backStackEntry ->
        AuthorListEntry(navController, backStackEntry)
    }

    composable(Screen.SeriesList.route) { backStackEntry ->
        SeriesListEntry(navController, backStackEntry)
    }

    composable(Screen.Favorites.route) { backStackEntry ->
        FavoritesEntry(navController, backStackEntry)
    }

    // Genre id and name are both required path segments with no defaults, so a link must supply
    // both.
    composable(
        route = "authors_by_genre/{genreId}/{genreName}",
        arguments = listOf(
            navArgument("genreId") { genreIdArgument() },
            navArgument("genreName") { genreNameArgument() },
        ),
    ) { backStackEntry ->
        AuthorsByGenreEntry(navController, backStackEntry)
    }

    // The two genre query arguments have defaults (-1 and ""). A bare
    // "series_by_author/{id}/{name}", as built by searchAuthor, therefore still matches, and the
    // screen then gets no genre filter.
    composable(
        route = "series_by_author/{authorId}/{authorName}?genreId={genreId}&genreName={genreName}",
        arguments = listOf(
            navArgument("authorId") { authorIdArgument() },
            navArgument("authorName") { authorNameArgument() },
            navArgument("genreId") { genreIdArgumentDefault() },
            navArgument("genreName") { genreNameArgumentDefault() },
        ),
    ) { backStackEntry ->
        SeriesByAuthorEntry(navController, backStackEntry)
    }

    // backendId is a required string path segment. It also keys the remembered view model below.
    composable(
        route = Screen.ThirdPartyBrowse.route,
        arguments = listOf(navArgument("backendId") { stringArgument() }),
    ) { backStackEntry ->
        val backendId = backStackEntry.getStringArgOr("backendId", "")
        // The view model's constructor takes the route's backendId along with these four
        // dependencies, so it is built here by hand instead of being injected directly.
        val backendManager = koinInject<BackendManager>()
        val addToLibraryUseCase = koinInject<AddToLibraryUseCase>()
        val bookRepository = koinInject<BookRepository>()
        val downloadManager = koinInject<DownloadManager>()
        // remember keeps one instance across recompositions and builds a new one when backendId
        // changes. remember state is dropped when the destination leaves composition, so
        // navigating forward and back builds a fresh view model.
        val viewModel = remember(backendId) {
            ThirdPartyBrowseViewModel(backendId, backendManager, addToLibraryUseCase, bookRepository, downloadManager)
        }
        // Keyed on the view model, the effect starts the session-timeout monitor on entering
        // composition. On leaving composition, or when a new view model replaces the old one, it
        // cancels that job and clears the error state before anything restarts.
        DisposableEffect(viewModel) {
            val job = viewModel.startSessionTimeoutMonitor()
            onDispose {
                job.cancel()
                viewModel.clearError()
            }
        }
        ThirdPartyBrowseScreen(
            backendId = backendId,
            navController = navController,
            viewModel = viewModel,
        )
    }

    // Drive library browsing destination.
    composable(
        route = Screen.DriveLibrary.route,
        arguments = listOf(navArgument("backendId") { stringArgument() }),
    ) { backStackEntry ->
        val backendId = backStackEntry.getStringArgOr("backendId", "")
        // Same hand-built pattern as the third-party browser, but without the book repository and
        // without a session-timeout monitor.
        val backendManager = koinInject<BackendManager>()
        val addToLibraryUseCase = koinInject<AddToLibraryUseCase>()
        val downloadManager = koinInject<DownloadManager>()
        val viewModel = remember(backendId) {
            DriveLibraryViewModel(backendId, backendManager, addToLibraryUseCase, downloadManager)
        }
        DriveLibraryScreen(
            backendId = backendId,
            navController = navController,
            viewModel = viewModel,
        )
    }

    // seriesId and seriesName are required path segments. genreId is an optional query Int with -1
    // as its default, so "book_list/{id}/{name}" alone, as built by searchSeries, opens the list
    // unfiltered.
    composable(
        route = "book_list/{seriesId}/{seriesName}?genreId={genreId}",
        arguments = listOf(
            navArgument("seriesId") { type = NavType.IntType },
            navArgument("seriesName") { type = NavType.StringType },
            navArgument("genreId") {
                type = NavType.IntType
                defaultValue = -1
            },
        ),
    ) { backStackEntry ->
        val seriesId = backStackEntry.getIntArgOr("seriesId", 0)
        val seriesName = backStackEntry.getStringArgOr("seriesName", "")
        // Non-positive genre ids mean "no genre filter".
        val genreId = backStackEntry.getIntArgOr("genreId", -1).takeIf { it > 0 }

        // onOpenSettings builds its route with Screen.settings(focus), the same builder
        // navigateToSettings uses from book details.
        BookListScreen(
            navController = navController,
            seriesId = seriesId,
            seriesName = seriesName,
            initialGenreId = genreId,
            onOpenSettings = { focus -> navController.navigate(Screen.settings(focus)) },
        )
    }
}

/**
 * The *Destination factories return a lambda of the exact content type composable expects, so the
 * registrations above can pass them as the content parameter.
 */
private fun browseDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        BrowseScreen(navController)
    }

private fun recentlyAddedDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        RecentlyAddedScreen(navController)
    }

/**
 * Both values are required path strings. The fallback "" is only what getStringArgOr is given if
 * one is absent.
 */
private fun discoveryShelfDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val shelfKey = backStackEntry.getStringArgOr("shelfKey", "")
        val title = backStackEntry.getStringArgOr("title", "")
        DiscoveryShelfDetailScreen(navController, shelfKey, title)
    }

/**
 * Both raw values go through Screen.decodeViewerArg before reaching the screen. The fallbacks
 * "All" and "" match the defaults declared in SEARCH_NAV_ARGS, so a bare search route opens with
 * filter "All" and an empty query.
 */
private fun searchDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val filter = Screen.decodeViewerArg(backStackEntry.getStringArgOr("filter", "All"))
        val query = Screen.decodeViewerArg(backStackEntry.getStringArgOr("query", ""))
        SearchScreen(navController, filter, query)
    }

private fun libraryDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        LibraryScreen(navController)
    }

private fun statisticsDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        StatisticsScreen(navController)
    }

private fun activityHistoryDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        ActivityHistoryScreen(navController)
    }

/**
 * allStreaks is a string flag that is true only when it equals "true" exactly: "true" enables it,
 * while "" (the default) or "TRUE" leave it false.
 */
private fun listeningCalendarDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val allStreaks = backStackEntry.getStringArgOr("allStreaks", "") == "true"
        // Zero days / empty date mean "not set".
        val streakDays = backStackEntry.getIntArgOr("streakDays", 0).takeIf { it > 0 }
        val endDate = backStackEntry.getStringArgOr("endDate", "").takeIf { it.isNotEmpty() }
        ListeningCalendarScreen(
            navController,
            streakDays = streakDays,
            endDate = endDate,
            allStreaks = allStreaks,
        )
    }

/**
 * Worked example: the raw value "Audio%2FFantasy%20Box" decodes to "Audio/Fantasy Box", and
 * "My%2520Books" decodes to "My%20Books", not "My Books". The default "" gives a blank result,
 * which reaches the player as a null dirPath.
 */
private fun playerDirDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val raw = backStackEntry.getStringArgOr("dir", "")
        // Undo the manual escaping of the directory path; `%25` goes last so
        // a literal percent is not decoded twice.
        val decoded = raw
            .replace("%3D", "=")
            .replace("%26", "&")
            .replace("%23", "#")
            .replace("%3F", "?")
            .replace("%2F", "/")
            .replace("%20", " ")
            .replace("%25", "%")
        PlayerScreen(navController, dirPath = decoded.takeIf { it.isNotBlank() })
    }

/**
 * bookId falls back to 0. For startPosition, the default -1 becomes null, while an explicit 0 is
 * kept, so the player is told to start at the very beginning.
 */
private fun playerDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val bookId = backStackEntry.getIntArgOr("bookId", 0)
        // A negative start position means none was passed.
        val startPosition = backStackEntry.getLongArgOr("startPosition", -1L).takeIf { it >= 0L }
        PlayerScreen(navController, bookId, startPosition = startPosition)
    }

/**
 * Argument specs for "player/{bookId}?startPosition={startPosition}". Only startPosition has a
 * default, so a route missing the book id segment does not match.
 */
private val PLAYER_NAV_ARGS = listOf(
    navArgument("bookId") { type = NavType.IntType },
    navArgument("startPosition") {
        type = NavType.LongType
        defaultValue = -1L
    },
)

/**
 * Both query arguments are nullable with defaults, so either key, or both, can be left off the
 * search route.
 */
private val SEARCH_NAV_ARGS = listOf(
    navArgument("filter") {
        type = NavType.StringType
        defaultValue = "All"
        nullable = true
    },
    navArgument("query") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/**
 * Required path strings for the discovery shelf route. Neither has a default.
 */
private val DISCOVERY_SHELF_NAV_ARGS = listOf(
    navArgument("shelfKey") { type = NavType.StringType },
    navArgument("title") { type = NavType.StringType },
)

/**
 * The default "" is what makes playerDirDestination pass a null dirPath when no directory is
 * given.
 */
private val PLAYER_DIR_NAV_ARGS = listOf(
    navArgument("dir") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/**
 * allStreaks is declared as a nullable string instead of a boolean type.
 * listeningCalendarDestination compares it against "true".
 */
private val LISTENING_CALENDAR_NAV_ARGS = listOf(
    navArgument("streakDays") {
        type = NavType.IntType
        defaultValue = 0
    },
    navArgument("endDate") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
    navArgument("allStreaks") {
        type = NavType.StringType
        defaultValue = ""
        nullable = true
    },
)

/**
 * remember(navController) keeps the same lambda instances across recompositions and builds new
 * ones only if the controller changes.
 */
private fun NavGraphBuilder.addListsScreen(navController: NavHostController) {
    composable(
        route = Screen.Lists.route,
    ) { backStackEntry ->
        ListsScreen(
            onNavigateBack = remember(navController) { { navController.popBackStack() } },
            onListClick = remember(navController) { { id -> navController.navigate(Screen.ListDetail.route(id)) } },
        )
    }
}

/**
 * Books here open details through Screen.bookDetails(bookId = …). The message history and
 * recommendation screens use the apiId parameter instead.
 */
private fun NavGraphBuilder.addListDetailScreen(navController: NavHostController) {
    composable(
        route = Screen.ListDetail.route,
        arguments = listOf(navArgument("listId") { type = NavType.StringType }),
    ) { backStackEntry ->
        ListDetailScreen(
            listId = backStackEntry.getStringArgOr("listId", ""),
            onNavigateBack = remember(navController) { { navController.popBackStack() } },
            onBookClick = remember(navController) {
                { bookId -> navController.navigate(Screen.bookDetails(bookId = bookId)) }
            },
        )
    }
}

/**
 * Picking a book in the queue goes straight to Screen.player(id), with no details page in between.
 */
private fun NavGraphBuilder.addQueueScreen(navController: NavHostController) {
    composable(
        route = Screen.QueueManager.route,
    ) { backStackEntry ->
        QueueManagerScreen(
            onNavigateBack = remember(navController) { { navController.popBackStack() } },
            onPlayBook = remember(navController) { { id -> navController.navigate(Screen.player(id)) } },
        )
    }
}

/**
 * onOpenDay pushes Screen.dayTimeline(day), which matches the destination registered by
 * addDayTimelineScreen.
 */
private fun NavGraphBuilder.addTimelineScreen(navController: NavHostController) {
    composable(
        route = Screen.Timeline.route,
    ) { backStackEntry ->
        val viewModel = koinInject<TimelineViewModel>()
        TimelineScreen(
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenDay = remember(navController) { { day -> navController.navigate(Screen.dayTimeline(day)) } },
        )
    }
}

/**
 * dayPeriod is a required path string here. The no-argument variant below covers the bare route.
 */
private fun NavGraphBuilder.addDayTimelineScreen(navController: NavHostController) {
    composable(
        route = Screen.DayTimeline.route,
        arguments = listOf(navArgument("dayPeriod") { type = NavType.StringType }),
    ) { backStackEntry ->
        val viewModel = koinInject<DayTimelineViewModel>()
        DayTimelineScreen(
            dayPeriodName = backStackEntry.getStringArgOr("dayPeriod", ""),
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

/**
 * Lets the day timeline open with no day period. The argument has a default and may be null, and the
 * call below passes "" as its fallback, so the screen gets "" when no period is given.
 */
private fun NavGraphBuilder.addDayTimelineNoArgScreen(navController: NavHostController) {
    // substringBefore("/") keeps only the text before the first slash, so a route such as
    // "x/{dayPeriod}" registers here as "x".
    composable(
        route = Screen.DayTimeline.route.substringBefore("/"),
        arguments = listOf(navArgument("dayPeriod") {
            type = NavType.StringType
            defaultValue = ""
            nullable = true
        }),
    ) { backStackEntry ->
        val viewModel = koinInject<DayTimelineViewModel>()
        DayTimelineScreen(
            dayPeriodName = backStackEntry.getStringArgOr("dayPeriod", ""),
            viewModel = viewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}

/**
 * Settings root plus sub-pages. Those that declare focusNavArgument can be opened already scrolled
 * to a named item.
 */
private fun NavGraphBuilder.settingsRoutes(navController: NavHostController) {
    composable(Routes.SETTINGS, arguments = focusNavArgument) { backStackEntry ->
        val focus = backStackEntry.getStringArgOr("focus", "")
        // A blank focus argument opens the settings root without a focused item.
        SettingsScreen(navController = navController, focusSection = focus.ifBlank { null })
    }

    composable(Routes.UI_CONFIGURATION) {
        UIConfigurationScreen(navController = navController)
    }

    composable(Routes.AUTOMATION_INTENTS_GUIDE) {
        AutomationIntentsGuideScreen(onNavigateBack = { navController.popBackStack() })
    }

    composable(Routes.BLUETOOTH_SETTINGS) {
        BluetoothSettingsScreen(onNavigateBack = { navController.popBackStack() })
    }

    // Account settings is registered twice: a plain route without arguments, and
    // SETTINGS_ACCOUNT_FOCUS below with the focus argument. The plain one leaves initialFocus to
    // the screen's own default.
    composable(Routes.SETTINGS_ACCOUNT) {
        AccountSettingsScreen(navController = navController)
    }

    composable(Routes.SETTINGS_ACCOUNT_FOCUS, arguments = focusNavArgument) { entry ->
        AccountSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    // This and the following sub-pages share one pattern: the focus argument is declared, and
    // settingsFocus turns a blank value into null before it reaches initialFocus.
    composable(Routes.SETTINGS_PLAYBACK, arguments = focusNavArgument) { entry ->
        PlaybackSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_AUDIO, arguments = focusNavArgument) { entry ->
        AudioSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_DOWNLOADS, arguments = focusNavArgument) { entry ->
        DownloadsSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_INTEGRATIONS, arguments = focusNavArgument) { entry ->
        IntegrationsSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_NOTIFICATIONS, arguments = focusNavArgument) { entry ->
        NotificationsSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_ABOUT, arguments = focusNavArgument) { entry ->
        AboutSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_DIAGNOSTICS, arguments = focusNavArgument) { entry ->
        DiagnosticsSettingsScreen(navController = navController, initialFocus = entry.settingsFocus())
    }

    composable(Routes.BLOCKED_ITEMS) {
        BlockedItemsScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

}

/**
 * No default and not nullable, so the value must come from the route's own path segment.
 */
private fun NavArgumentBuilder.requiredStringArg() {
    type = NavType.StringType
}

/**
 * onNavigateToSkin pushes another skin_detail entry on top, so chains of related skins stack up
 * and back walks through them. onForkInEditor opens the editor through
 * Screen.SkinEditor.fork(sourceId).
 */
@Composable
private fun AnimatedContentScope.skinDetailEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    SkinDetailScreen(
        skinId = backStackEntry.getStringArgOr("skinId", ""),
        onBack = { navController.popBackStack() },
        onNavigateToSkin = { targetSkinId -> navController.navigate(Screen.skinDetail(targetSkinId)) },
        onForkInEditor = { sourceId -> navController.navigate(Screen.SkinEditor.fork(sourceId)) })
}

/**
 * A null default means the editor route matches without an editSkinId. skinEditorEntry then passes
 * null for that id.
 */
private fun NavArgumentBuilder.nullableStringArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * The "starter" default matches the fallback used in skinEditorEntry, so both paths give the same
 * source when none is passed.
 */
private fun NavArgumentBuilder.sourceStarterArg() {
    type = NavType.StringType
    defaultValue = "starter"
}

/**
 * A null default lets the editor open without a fork source. skinEditorEntry maps a blank value to
 * null as well.
 */
private fun NavArgumentBuilder.nullableForkArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * Blank edit and fork ids become null. isLandscape is the value librarianNavGraph received,
 * captured by the lambda that registered this route.
 */
@Composable
private fun AnimatedContentScope.skinEditorEntry(
    navController: NavHostController,
    isLandscape: Boolean,
    backStackEntry: NavBackStackEntry
) {
    val vm = koinInject<SkinEditorViewModel>()
    SkinEditorScreen(
        navController = navController,
        editSkinId = backStackEntry.getStringArgOr("editSkinId", "").takeIf { it.isNotBlank() },
        source = backStackEntry.getStringArgOr("source", "starter"),
        forkSourceId = backStackEntry.getStringArgOr("forkSourceId", "")
            .takeIf { it.isNotBlank() },
        isLandscape = isLandscape,
        viewModel = vm
    )
}

@Composable
private fun AnimatedContentScope.pendingContributionsEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    PendingContributionsScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
private fun AnimatedContentScope.forcePasswordChangeEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    ForcePasswordChangeScreen(
        onPasswordChanged = { navController.popBackStack() }
    )
}

@Composable
private fun AnimatedContentScope.adminUsersEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    // onManageFilters forwards the chosen user to navigateToUserTagFilters, which builds the
    // per-user tag filter route.
    AdminUsersScreen(
        onBack = { navController.popBackStack() },
        onManageFilters = { user -> navigateToUserTagFilters(navController, user) }
    )
}

/**
 * The display name falls back in order: name, then username, then id. A user with a null name and
 * username "reader1" gets the segment "reader1". With both null, the id is shown.
 */
private fun navigateToUserTagFilters(
    navController: NavHostController,
    user: AdminUserDto
) {
    navController.navigate(
        Screen.adminUserTagFilters(
            userId = user.id,
            userName = user.name ?: user.username ?: user.id
        )
    )
}

@Composable
private fun AnimatedContentScope.tagFiltersEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    TagFiltersScreen(navController = navController)
}

private fun NavArgumentBuilder.userIdArg() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.userNameArg() {
    type = NavType.StringType
}

private fun jumpToNotePosition(
    navController: NavHostController,
    bookId: Int,
    positionMs: Long
) {
    // The player is opened with the note's position and applies it itself. launchSingleTop reuses
    // a player already on top of the stack rather than stacking another.
    navController.navigate(Screen.player(bookId, positionMs)) {
        // launchSingleTop only checks the top entry: a player lower in the stack, beneath this
        // notes screen, is not reused.
        launchSingleTop = true
    }
}

/**
 * NavType.IntType cannot be nullable, so -1 is the default. Each reader then decides which values
 * count as absent.
 */
private fun NavArgumentBuilder.optionalIntArg() {
    type = NavType.IntType
    defaultValue = -1
}

/**
 * The path and name are decoded with Screen.decodeViewerArg. The decoded path is passed as
 * content, and the decoded name as title.
 */
@Composable
private fun AnimatedContentScope.fileViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val rawPath = backStackEntry.getStringArgOr("path", "")
    val rawName = backStackEntry.getStringArgOr("name", "")
    val pathArg = Screen.decodeViewerArg(rawPath)
    val nameArg = Screen.decodeViewerArg(rawName)
    // Only negative ids become null here, so 0 reaches the viewer as 0. bookDetailsRoute, by
    // contrast, drops only exactly -1.
    val bookIdArg = backStackEntry.getIntArgOr("bookId", -1)
    FileViewerScreen(
        content = pathArg,
        title = nameArg,
        onBack = remember(navController) { { navController.popBackStack() } },
        bookId = if (bookIdArg >= 0) bookIdArg else null,
    )
}

@Composable
private fun AnimatedContentScope.logViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    LogViewerScreen(navController = navController)
}

@Composable
private fun AnimatedContentScope.serviceLogViewerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    ServiceLogViewerScreen(navController = navController)
}

/**
 * Finishing the first-run pages pops this destination and returns to wherever it was opened from.
 */
@Composable
private fun AnimatedContentScope.ftueRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    FtueScreen(onComplete = remember(navController) { { navController.popBackStack() } })
}

private fun navigateToSkinDetail(
    navController: NavHostController,
    skinId: String,
) {
    navController.navigate(Screen.skinDetail(skinId))
}

/**
 * Selecting a skin opens its detail through navigateToSkinDetail. Editing opens the editor through
 * Screen.SkinEditor.edit(id).
 */
@Composable
private fun AnimatedContentScope.mySkinsRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    MySkinsScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onSkinSelected = remember(navController) { { id: String -> navigateToSkinDetail(navController, id) } },
        onEditSkin = remember(navController) { { id: String -> navController.navigate(Screen.SkinEditor.edit(id)) } },
    )
}

/**
 * Runs navigateToDetailsPlay inside scope.launch, so the click handler returns at once and the
 * work belongs to the scope passed in by bookDetailsRoute.
 */
private fun playBook(
    scope: CoroutineScope,
    bookRepository: BookRepository,
    navController: NavHostController,
    book: Book,
) {
    scope.launch { navigateToDetailsPlay(book, bookRepository, navController) }
}

/**
 * Same as playBook, with the chosen position in milliseconds passed on to
 * navigateToDetailsChapter.
 */
private fun playBookAt(
    scope: CoroutineScope,
    bookRepository: BookRepository,
    navController: NavHostController,
    book: Book,
    positionMs: Long,
) {
    scope.launch { navigateToDetailsChapter(book, bookRepository, positionMs, navController) }
}

private fun selectBook(book: Book) {
    // Nothing to do on selection.
}

/**
 * focus may be null. Screen.settings(focus) builds the settings route either way.
 */
private fun navigateToSettings(
    navController: NavHostController,
    focus: String?,
) {
    navController.navigate(Screen.settings(focus))
}

/**
 * Pushes the cover browser for this book. CoverBrowserEntry decodes the url argument again on the
 * other side.
 */
private fun navigateToCoverBrowser(
    navController: NavHostController,
    bId: Int,
    url: String,
) {
    navController.navigate(Screen.coverBrowser(bId, url))
}

/**
 * When browsing is disabled, a genre tap does nothing. Otherwise it opens search with the "Genre"
 * filter and the genre text as query.
 */
private fun searchGenre(
    navController: NavHostController,
    genre: String,
) {
    if (AppConfig.enableBrowse) navController.navigate(Screen.search(filter = "Genre", query = genre))
}

/**
 * With a known author id, this opens series_by_author without genre query values, so that screen
 * gets no genre filter. Without an id, it falls back to an "Author" search on the name. Both cases
 * do nothing when browsing is disabled.
 */
private fun searchAuthor(
    navController: NavHostController,
    authorId: Int?,
    authorName: String,
) {
    if (!AppConfig.enableBrowse) return
    if (authorId != null) {
        // Slashes would split the name into extra path segments, so they become underscores: "A/B"
        // turns into "A_B".
        val encodedName = authorName.replace('/', '_')
        navController.navigate("series_by_author/$authorId/$encodedName")
    } else {
        navController.navigate(Screen.search(filter = "Author", query = authorName))
    }
}

/**
 * With a series id, this opens book_list without a genreId, so the list gets -1 and shows every
 * genre. Without an id, it searches by series name under the "Series" filter.
 */
private fun searchSeries(
    navController: NavHostController,
    seriesId: Int?,
    seriesName: String,
) {
    if (!AppConfig.enableBrowse) return
    if (seriesId != null) {
        val encodedName = seriesName.replace('/', '_')
        navController.navigate("book_list/$seriesId/$encodedName")
    } else {
        navController.navigate(Screen.search(filter = "Series", query = seriesName))
    }
}

/**
 * The local id takes priority: localId 7 with bookId 3 passes 7, and a null localId falls back to
 * bookId. Both may be null.
 */
private fun openFileViewer(
    navController: NavHostController,
    localId: Int?,
    bookId: Int?,
    path: String,
    name: String
) {
    val effectiveBookId = localId ?: bookId
    navController.navigate(Screen.fileViewer(path, name, bookId = effectiveBookId))
}

/**
 * historyApiId may be null. The route builder passes it along with the required book id.
 */
private fun openListeningHistory(
    navController: NavHostController,
    historyBookId: Int,
    historyApiId: Int?,
) {
    navController.navigate(Screen.BookListeningHistory.route(historyBookId, historyApiId))
}

/**
 * Required Int with no default, so the cover browser route needs a book id path value.
 */
private fun NavArgumentBuilder.bookIdArg() {
    type = NavType.IntType
}

/**
 * Optional url with a "" default. CoverBrowserEntry decodes whatever arrives.
 */
private fun NavArgumentBuilder.urlArg() {
    type = NavType.StringType
    defaultValue = ""
    nullable = true
}

/**
 * The decode list here adds "%2B" compared with playerDirDestination. For example, "a%3Fb%3D1%2B2"
 * becomes "a?b=1+2".
 */
@Composable
private fun AnimatedContentScope.CoverBrowserEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val bookId = backStackEntry.getIntArgOr("bookId", 0)
    val encodedUrl = backStackEntry.getStringArgOr("url", "")
    // Undo the percent-encoding of the route argument; "%25" goes last so escapes are not decoded twice
    val url = encodedUrl
        .replace("%3D", "=")
        .replace("%26", "&")
        .replace("%23", "#")
        .replace("%3F", "?")
        .replace("%2F", "/")
        .replace("%20", " ")
        .replace("%2B", "+")
        .replace("%25", "%")
    CoverBrowserScreen(bookId, url, navController)
}

@Composable
private fun AnimatedContentScope.GenreListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    GenreListScreen(navController)
}

/**
 * Nullable with a null default, so the author list can open with no search preset.
 */
private fun NavArgumentBuilder.searchArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * A blank or absent search reaches the screen as null, and the author list then opens unfiltered.
 */
@Composable
private fun AnimatedContentScope.AuthorListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val searchArg = backStackEntry.getStringArgOr("search", "")
    val initialSearch = if (searchArg.isBlank()) null else searchArg
    AuthorListScreen(navController, initialSearch)
}

@Composable
private fun AnimatedContentScope.SeriesListEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    SeriesListScreen(navController)
}

@Composable
private fun AnimatedContentScope.FavoritesEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    FavoritesScreen(navController)
}

private fun NavArgumentBuilder.genreIdArgument() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.genreNameArgument() {
    type = NavType.StringType
}

/**
 * The 0 and "" fallbacks only matter if the required segments were missing from the entry.
 */
@Composable
private fun AnimatedContentScope.AuthorsByGenreEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val genreId = backStackEntry.getIntArgOr("genreId", 0)
    val genreName = backStackEntry.getStringArgOr("genreName", "")
    AuthorsByGenreScreen(navController, genreId, genreName)
}

private fun NavArgumentBuilder.authorIdArgument() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.authorNameArgument() {
    type = NavType.StringType
}

/**
 * The -1 default is the value SeriesByAuthorEntry treats as "no genre".
 */
private fun NavArgumentBuilder.genreIdArgumentDefault() {
    type = NavType.IntType
    defaultValue = -1
}

/**
 * Not nullable, so "" is the absent value. SeriesByAuthorEntry turns a blank name into null.
 */
private fun NavArgumentBuilder.genreNameArgumentDefault() {
    type = NavType.StringType
    defaultValue = ""
}

/**
 * Only positive genre ids are kept: -1 (the default) and 0 both become null. A blank genre name
 * also becomes null, so the screen gets no genre filter.
 */
@Composable
private fun AnimatedContentScope.SeriesByAuthorEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val authorId = backStackEntry.getIntArgOr("authorId", 0)
    val authorName = backStackEntry.getStringArgOr("authorName", "")
    val genreIdArg = backStackEntry.getIntArgOr("genreId", -1)
    val genreNameArg = backStackEntry.getStringArgOr("genreName", "")
    val genreId = if (genreIdArg > 0) genreIdArg else null
    val genreName = if (genreNameArg.isBlank()) null else genreNameArg
    SeriesByAuthorScreen(
        navController,
        authorId,
        authorName,
        genreId,
        genreName,
        onOpenSettings = { focus ->
            navController.navigate(Screen.settings(focus))
        }
    )
}

/**
 * Required string with no default. Both backend browse routes use it for backendId.
 */
private fun NavArgumentBuilder.stringArgument() {
    type = NavType.StringType
}

private fun DisposableEffectScope.browseViewModelDisposal(
    browseViewModel: ThirdPartyBrowseViewModel
): DisposableEffectResult = onDispose {
    browseViewModel.resetAndCancel()
}

/**
 * Book details: -1 marks a missing id. Each callback goes through the helpers above, so play,
 * search, file and history links behave the same wherever the details screen is opened.
 */
@Composable
private fun AnimatedContentScope.bookDetailsRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Only an exact -1 becomes null. Other values, such as 0 or -5, are passed to the screen
    // unchanged.
    val bookId = backStackEntry.getIntArgOr("bookId", -1).takeUnless { it == -1 }
    val apiId = backStackEntry.getIntArgOr("apiId", -1).takeUnless { it == -1 }
    val localId = backStackEntry.getIntArgOr("localId", -1).takeUnless { it == -1 }
    // Coroutines started here are cancelled when the destination leaves composition.
    val scope = rememberCoroutineScope()
    // The repository is handed to playBook and playBookAt, which use it inside the coroutines they
    // launch.
    val bookRepository: BookRepository = koinInject()
    // onFileClick captures this route's localId and bookId, so the file viewer's book id follows
    // the same localId-first rule whichever book is shown.
    BookDetailsScreen(
        bookId = bookId,
        apiId = apiId,
        localId = localId,
        onBackClick = remember(navController) { { navController.popBackStack() } },
        onPlay = { book -> playBook(scope, bookRepository, navController, book) },
        onPlayAt = { book, positionMs -> playBookAt(scope, bookRepository, navController, book, positionMs) },
        onBookSelected = { book -> selectBook(book) },
        onOpenSettings = { focus -> navigateToSettings(navController, focus) },
        onOpenCoverBrowser = { bId, url -> navigateToCoverBrowser(navController, bId, url) },
        onGenreClick = { genre -> searchGenre(navController, genre) },
        onAuthorClick = { authorId, authorName -> searchAuthor(navController, authorId, authorName) },
        onSeriesClick = { seriesId, seriesName -> searchSeries(navController, seriesId, seriesName) },
        onFileClick = { path, name -> openFileViewer(navController, localId, bookId, path, name) },
        onHistoryClick = { historyBookId, historyApiId ->
            openListeningHistory(navController, historyBookId, historyApiId)
        },
    )
}
