package com.draroren.librarian.ui.navigation

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.util.AppConfig

// Optional "focus" argument shared by the focusable settings routes.
private val focusNavArgument: List<NamedNavArgument> = listOf(
    navArgument("focus") { nullable = true; defaultValue = null }
)

/**
 * Registers every destination on this builder. Routes inside the two AppConfig.enableBrowse blocks
 * exist only while that flag is true. With the flag off, navigating to one of them throws
 * IllegalArgumentException because the graph has no matching destination.
 */
fun NavGraphBuilder.librarianNavGraph(
    navController: NavHostController,
    settings: AppSettings,
    isLandscape: Boolean
) {
    val boundary = if (isLandscape) " (landscape)" else " (portrait)"
    // --- Discovery ---
    if (AppConfig.enableBrowse) {
        composable(
            route = Screen.Browse.route,
        ) {
            BrowseScreen(navController = navController)
        }

        // Recently Added
        composable(
            route = Screen.RecentlyAdded.route,
        ) {
            com.draroren.librarian.ui.screens.browse.RecentlyAddedScreen(onBack = { navController.popBackStack() })
        }

        // Full list for a discovery shelf.
        composable(
            route = "discovery_shelf_detail/{shelfKey}/{title}",
            arguments = listOf(
                navArgument("shelfKey") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) {
            // Shelf books open BookDetails with localId null. BookDetails is registered outside
            // the flag check, so this link resolves whenever the shelf screen exists.
            com.draroren.librarian.ui.screens.DiscoveryShelfDetailScreen(onBookClick = { bookId, apiId ->
                navController.navigate(Screen.BookDetails.createRoute(bookId, apiId, localId = null))
            }, onBack = { navController.popBackStack() })
        }

        // Both query arguments are optional and null when omitted, so a bare Screen.Search.route
        // also matches this destination.
        composable(Screen.Search.route + "?filter={filter}&query={query}",
            arguments = listOf(
                navArgument("filter") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("query") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
            ) {
            SearchScreen(
                navController = navController,
                onBack = { navController.popBackStack() }
            )
        }
    }

    composable(
        route = Screen.Library.route,
    ) {
        LibraryScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    composable(
        route = Screen.Statistics.route,
    ) {
        StatisticsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    composable(
        route = Screen.ActivityHistory.route,
    ) {
        ActivityHistoryScreen(navController = navController)
    }

    // When a caller leaves them out, the arguments arrive as streakDays 0, endDate null and
    // allStreaks false.
    composable(
        route = Screen.ListeningCalendar.route,
        arguments = listOf(
            navArgument("streakDays") { type = NavType.IntType; defaultValue = 0 },
            navArgument("endDate") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("allStreaks") { type = NavType.BoolType; defaultValue = false },
        ),
        ) {
        ListeningCalendarScreen(
            navController = navController,
            onNavigateBack = { navController.popBackStack() }
        )
    }

    // Carries an optional dir query argument, null when omitted. The "player/{bookId}" destination
    // below is a separate entry in the graph.
    composable(
        route = Screen.Player.route + "?dir={dir}",
        arguments = listOf(navArgument("dir") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) {
        com.draroren.librarian.ui.screens.ManualPlayerScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // startPosition is typed as a string with default "0", so the screen receives text rather than
    // a number, and gets "0" when the query part is left off.
    composable(
        route = "player/{bookId}?startPosition={startPosition}",
        arguments = listOf(
            navArgument("bookId") { type = NavType.StringType },
            navArgument("startPosition") { type = NavType.StringType; defaultValue = "0" }
        ),
    ) {
        PlayerScreen(
            navController = navController
        )
    }

    // Badges Screen
    composable(
        route = Screen.Badges.route,
    ) {
        BadgesScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // API Selection Screen
    composable(
        route = "api_selection",
    ) {
        ApiSelectionScreen(
            navController = navController
        )
    }

    // Profile Edit Screen
    composable(
        route = Screen.ProfileEdit.route,
    ) {
        ProfileEditScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Goals Screen
    composable(
        route = Screen.Goals.route,
    ) {
        com.draroren.librarian.ui.screens.goals.GoalsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Goal Detail Screen
    composable(
        route = Screen.GoalDetail.route,
        arguments = listOf(navArgument("goalId") { type = NavType.StringType }),
    ) {
        com.draroren.librarian.ui.screens.goals.GoalDetailScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Playlists Screen
    composable(
        route = Screen.Playlists.route,
    ) {
        PlaylistsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Playlist Detail Screen
    composable(
        route = Screen.PlaylistDetail.route,
        arguments = listOf(navArgument("playlistId") { type = NavType.StringType }),
    ) {
        PlaylistDetailScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Messages Screen
    composable(
        route = Screen.Messages.route,
    ) {
        MessagesScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Message History
    composable(
        route = Screen.MessageHistory.route,
    ) {
        com.draroren.librarian.ui.screens.messages.MessageHistoryScreen(
            navController = navController,
            onBack = { navController.popBackStack() },
        )
    }

    // Recommendations Screen
    composable(
        route = Screen.Recommendations.route,
    ) {
        com.draroren.librarian.ui.screens.messages.RecommendationsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Lists Screen
    composable(
        route = Screen.Lists.route,
    ) {
        ListsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // List Detail Screen
    composable(
        route = Screen.ListDetail.route,
        arguments = listOf(navArgument("listId") { type = NavType.StringType }),
    ) {
        ListDetailScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Queue Manager Screen
    composable(
        route = Screen.QueueManager.route,
    ) {
        QueueManagerScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Timeline
    composable(
        route = Screen.Timeline.route,
    ) {
        TimelineScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Day Timeline
    composable(
        route = Screen.DayTimeline.route,
        arguments = listOf(navArgument("dayPeriod") { type = NavType.StringType }),
    ) { backStackEntry ->
        val dayPeriod = backStackEntry.arguments?.getString("dayPeriod") ?: ""
        // The key includes dayPeriod, so a dayPeriod of "x" gives the key "day_timeline_x". A
        // missing argument gives "day_timeline_", because dayPeriod falls back to "".
        val viewModel: DayTimelineViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // create ignores modelClass and always returns a DayTimelineViewModel. The
                // unchecked cast holds only because the viewModel call above asks for that type.
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Throws ClassCastException if the application object is not a
                    // LibrarianApplication. All five dependencies come from its container.
                    val app = navController.context.applicationContext as LibrarianApplication
                    @Suppress("UNCHECKED_CAST")
                    return DayTimelineViewModel(
                        playlistRepository = app.container.playlistRepository,
                        listeningStatsRepository = app.container.listeningStatsRepository,
                        eventBroadcaster = app.container.eventBroadcaster,
                        rosterCacheManager = app.container.rosterCacheManager,
                        tokenStore = app.container.tokenStore
                    ) as T
                }
            },
            key = "day_timeline_$dayPeriod"
        )
        DayTimelineScreen(viewModel = viewModel)
    }

    // Settings Screen
    composable(
        route = Screen.Settings.route + "?focus={focus}",
        arguments = listOf(navArgument("focus") { type = NavType.StringType; nullable = true }),
        ) {
        // About is opened through its bare route, so its "focus" argument is null when reached
        // from here.
        SettingsShell(
            navController = navController,
            onBack = { navController.popBackStack() },
            onAboutClick = { navController.navigate(Screen.SettingsAbout.route) }
        )
    }

    // UI Configuration
    composable(
        route = Screen.UIConfiguration.route,
    ) {
        // Shares LookAndFeelScreen with the look and feel hub route further down, which also
        // accepts the focus argument.
        com.draroren.librarian.ui.screens.settings.LookAndFeelScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // Automation intents management screen
    composable(
        route = Screen.AutomationIntents.route,
    ) {
        AutomationIntentsScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // Bluetooth Settings
    composable(
        route = Screen.BluetoothSettings.route,
    ) {
        BluetoothSettingsScreen(
            onBack = { navController.popBackStack() },
            onNavigateToCredentials = { backendId ->
                navController.navigate(Screen.BackendDetail.createRoute(backendId))
            }
        )
    }

    // Connected Services
    composable(
        route = Screen.ConnectedServices.route,
    ) {
        // Shows the same AutomationIntentsScreen as the automation intents route above.
        AutomationIntentsScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // The focusable settings routes share focusNavArgument, so "focus" is optional and null when
    // the caller leaves it out.
    composable(
        route = focusableSettingsRoute(Screen.SettingsAccount.route),
        arguments = focusNavArgument,
    ) {
        AccountSettingsScreen(
            onBack = { navController.popBackStack() }
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsPlayback.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.PlaybackSettingsScreen(
            navController = navController,
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsAudio.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.AudioSettingsScreen(
            navController = navController,
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsDownloads.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.DownloadsScreen(
            navController = navController,
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsIntegrations.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.AutomationIntentsScreen(
            onBack = { navController.popBackStack() }
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsNotifications.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.CalendarSettingsScreen(
            navController = navController,
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsAbout.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.AboutScreen(
            navController = navController,
        )
    }

    composable(
        route = focusableSettingsRoute(Screen.SettingsDiagnostics.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.DiagnosticsScreen(
            navController = navController,
        )
    }

    // Blocked Items Screen
    composable(
        route = Screen.BlockedItems.route,
    ) {
        com.draroren.librarian.ui.screens.blockedContent.BlockedItemsScreen(
            navController = navController,
            onBack = { navController.popBackStack() }
        )
    }

    // Backend Setup Screens
    composable(
        route = Screen.BackendPicker.route,
    ) {
        com.draroren.librarian.ui.screens.backend.BackendPickerScreen(
            navController = navController
        )
    }

    composable(
        route = Screen.BackendDetail.route,
        arguments = listOf(navArgument("backendType") { type = NavType.StringType }),
    ) {
        com.draroren.librarian.ui.screens.backend.BackendDetailScreen(
            navController = navController
        )
    }

    composable(
        route = Screen.BackendDetailById.route,
        arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
    ) {
        // Same screen as the backendType route above, reached by backendId instead.
        com.draroren.librarian.ui.screens.backend.BackendDetailScreen(
            navController = navController
        )
    }

    composable(
        route = Screen.BackendConfig.route,
        arguments = listOf(navArgument("backendType") { type = NavType.StringType }),
    ) {
        com.draroren.librarian.ui.screens.backend.BackendConfigScreen(
            navController = navController
        )
    }

    // Look and feel hub
    composable(
        route = focusableSettingsRoute(Screen.LookAndFeel.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.LookAndFeelScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // Skin browser
    composable(
        route = "skin_browser",
    ) {
        com.draroren.librarian.ui.screens.SkinBrowserScreen(onBack = { navController.popBackStack() })
    }

    composable(
        route = focusableSettingsRoute(Screen.FontPicker.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.settings.FontPickerScreen(settingKey = navController.currentBackStackEntry?.arguments?.getString("settingKey") ?: "", currentFont = null, onSelect = { }, onBack = { navController.popBackStack() })
    }

    composable(
        route = focusableSettingsRoute(Screen.ThemeBrowser.route),
        arguments = focusNavArgument,
    ) {
        com.draroren.librarian.ui.screens.ThemeBrowserScreen(onBack = { navController.popBackStack() })
    }

    // Player background gallery
    composable(
        route = Screen.PlayerBackgroundBrowser.route,
    ) {
        com.draroren.librarian.ui.screens.PlayerBackgroundBrowserScreen(onBack = { navController.popBackStack() })
    }

    // Theme customizer
    composable(
        route = Screen.ThemeCustomizer.route + "?baseThemeId={baseThemeId}",
        arguments = listOf(
            navArgument("baseThemeId") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) {
        com.draroren.librarian.ui.screens.ThemeBrowserScreen(onBack = { navController.popBackStack() })
    }

    // Skin Gallery
    composable(
        route = Screen.SkinGallery.route,
    ) {
        com.draroren.librarian.ui.screens.SkinGalleryScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

    // Theme Gallery
    composable(Screen.ThemeGallery.route) {
        com.draroren.librarian.ui.screens.ThemeGalleryScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // Remote skin detail + related skins
    composable(
        route = "skin_detail/{skinId}",
        arguments = listOf(navArgument("skinId") { type = NavType.StringType }),
    ) {
        // onCustomize opens the editor on the skin itself through editSkinId, while onRemix passes
        // it as forkSourceId. skinId is "" when the argument is absent.
        com.draroren.librarian.ui.screens.SkinDetailScreen(
            skinId = navController.currentBackStackEntry?.arguments?.getString("skinId") ?: "",
            onBack = { navController.popBackStack() },
            onNavigateToSkin = { id ->
                navController.navigate("skin_detail/$id") { launchSingleTop = true }
            },
            onCustomize = { id ->
                navController.navigate(Screen.SkinEditor.createRoute(editSkinId = id))
            },
            onRemix = { id ->
                navController.navigate(Screen.SkinEditor.createRoute(forkSourceId = id))
            }
        )
    }

    // ── Skin editor ────────────────────────────────────────────────────────
    composable(
        route = Screen.SkinEditor.route,
        arguments = listOf(
            navArgument("editSkinId") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("source") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("forkSourceId") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
        ) {
        // Each absent editor argument reaches the editor as "" rather than null, so an omitted
        // value and an empty string look the same to it.
        com.draroren.librarian.ui.screens.SkinEditorScreen(isLandscape = isLandscape, editSkinId = navController.currentBackStackEntry?.arguments?.getString("editSkinId") ?: "", source = navController.currentBackStackEntry?.arguments?.getString("source") ?: "", forkSourceId = navController.currentBackStackEntry?.arguments?.getString("forkSourceId") ?: "", onNavigateBack = { navController.popBackStack() })
    }

    // ── Pending contributions ────────────────────────────────────────────────
    composable(Screen.PendingContributions.route) {
        com.draroren.librarian.ui.screens.admin.PendingContributionsScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    composable(
        route = Screen.ForcePasswordChange.route,
    ) {
        ForcePasswordChangeScreen(navController = navController)
    }

    // ── Admin ─────────────────────────────────────────────────────────────────

    composable(
        route = Screen.AdminUsers.route,
    ) {
        // Both values go through Uri.encode because each fills one path segment of the tag filter
        // route. A display name such as "A/B" becomes "A%2FB" and stays a single segment instead
        // of splitting the route.
        AdminUsersScreen(
            onBack = { navController.popBackStack() },
            onNavigateToTagFilters = { userId, displayName ->
                val encodedId = Uri.encode(userId)
                val encodedName = Uri.encode(displayName)
                navController.navigate("admin_user_tag_filters/$encodedId/$encodedName")
            },
        )
    }

    composable(
        route = Screen.TagFilters.route,
    ) {
        TagFiltersScreen(navController = navController)
    }

    composable(
        route = "admin_user_tag_filters/{userId}/{userName}",
        arguments = listOf(
            navArgument("userId") { type = NavType.StringType },
            navArgument("userName") { type = NavType.StringType },
        ),
    ) {
        AdminUserTagFiltersScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // ── Audiobook Requests ───────────────────────────────────────────────────

    composable(Screen.RequestTracker.route) {
        RequestTrackerScreen(
            navController = navController,
            onBack = { navController.popBackStack() },
        )
    }
    // requestId falls back to "" when the argument is missing.
    composable("request_detail/{requestId}", arguments = listOf(navArgument("requestId") { type = NavType.StringType })) {
        RequestDetailScreen(
            requestId = navController.currentBackStackEntry?.arguments?.getString("requestId") ?: "",
            onBack = { navController.popBackStack() },
        )
    }
    // Split book
    composable(
        route = Screen.SplitBook.route,
        arguments = listOf(navArgument("bookId") { type = NavType.StringType }),
    ) {
        SplitBookScreen(onBack = { navController.popBackStack() })
    }

    // ── Local listening history ───────────────────────────────────────────────
    composable(
        route = Screen.BookListeningHistory.route,
        arguments = listOf(
            navArgument("bookId") { type = NavType.StringType },
            navArgument("apiId") { type = NavType.StringType },
        ),
    ) {
        BookListeningHistoryScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

    // ── Notes screen ──────────────────────────────────────────────────────────
    composable(
        route = Screen.Notes.route,
        arguments = listOf(navArgument("bookId") { type = NavType.StringType }),
    ) {
        com.draroren.librarian.ui.screens.notes.NotesScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // ── File viewer ──────────────────────────────────────────────────────────
    composable(
        route = Screen.FileViewer.route,
        arguments = listOf(
            navArgument("path") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType },
            navArgument("bookId") { type = NavType.StringType },
        ),
    ) { backStack ->
        val args = backStack.arguments
        // The three values are passed through URLDecoder after Navigation hands them over. A "+"
        // in path, name or bookId comes out as a space. A "%" not followed by two hex digits makes
        // decode throw IllegalArgumentException. A missing argument becomes "" through orEmpty
        // before decoding.
        val path = java.net.URLDecoder.decode(args?.getString("path").orEmpty(), "UTF-8")
        val name = java.net.URLDecoder.decode(args?.getString("name").orEmpty(), "UTF-8")
        val bookId = java.net.URLDecoder.decode(args?.getString("bookId").orEmpty(), "UTF-8")
        com.draroren.librarian.ui.screens.viewer.FileViewerScreen(
            path = path,
            name = name,
            bookId = bookId,
            onBack = { navController.popBackStack() },
        )
    }

    // ── Log viewer ────────────────────────────────────────────────────────────
    composable(Screen.LogViewer.route) {
        com.draroren.librarian.ui.screens.LogViewerScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }
    composable(Screen.ServiceLogViewer.route) {
        com.draroren.librarian.ui.screens.ServiceLogViewerScreen(
            onBack = { navController.popBackStack() },
        )
    }

    // ── Contextual FTUE pages ────────────────────────────────────────────────
    composable(Screen.ShowFtue.route) {
        com.draroren.librarian.ui.screens.ftue.ShowFtueScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

    // ── My Skins ─────────────────────────────────────────────────────────────
    composable(Screen.MySkins.route) {
        com.draroren.librarian.ui.screens.MySkinsScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToEditor = { id ->
                navController.navigate(Screen.SkinEditor.createRoute(editSkinId = id))
            },
        )
    }

    // ── Discovery: Book Details ───────────────────────────────────────────────
    composable(
        route = Screen.BookDetails.route,
        arguments = listOf(
            navArgument("bookId") { type = NavType.StringType },
            navArgument("apiId") { type = NavType.StringType },
            navArgument("localId") { type = NavType.StringType },
        ),
    ) {
        // The author, series and genre callbacks ignore their argument and open Search on its bare
        // route, so filter and query arrive as null there.
        com.draroren.librarian.ui.screens.discovery.BookDetailsScreen(onBack = { navController.popBackStack() }, onNavigateToPlayer = { bookId ->
            navController.navigate(Screen.Player.createRoute(bookId)) {
                // Opening the player pops everything above the start destination, so Back from the
                // player skips this details screen and whatever led to it. saveState keeps the
                // popped entries' state so it can be restored later.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                // Stops a second player entry from being stacked when the player is already on
                // top.
                launchSingleTop = true
                // Brings back state saved earlier for this destination instead of starting it
                // fresh.
                restoreState = true
            }
        }, onNavigateToCoverBrowser = { bookId, title ->
            navController.navigate(Screen.CoverBrowser.createRoute(bookId, title))
        }, onNavigateToBook = { id, apiId, localId ->
            navController.navigate(Screen.BookDetails.createRoute(id, apiId, localId))
        }, onNavigateToAuthor = { name ->
            // Author, series and genre links open Search.
            navController.navigate(Screen.Search.route)
        }, onNavigateToSeries = {
            navController.navigate(Screen.Search.route)
        }, onNavigateToGenre = {
            navController.navigate(Screen.Search.route)
        })
    }

    // ── Discovery: Cover Browser ──────────────────────────────────────────────
    composable(
        route = Screen.CoverBrowser.route,
        arguments = listOf(
            navArgument("bookId") { type = NavType.StringType },
            navArgument("url") { type = NavType.StringType },
        ),
    ) {
        CoverBrowserScreen(onBack = { navController.popBackStack() })
    }

    // Second flag-gated block. BookDetails and CoverBrowser, registered above it, stay in the
    // graph whatever the flag.
    if (AppConfig.enableBrowse) {
        // ── Discovery: Genre List ────────────────────────────────────────────
        composable(
            route = Screen.GenreList.route,
        ) {
            GenreListScreen(onBack = { navController.popBackStack() }, onGenreSelect = { genreId, genreName ->
                navController.navigate(Screen.AuthorsByGenre.createRoute(genreId, genreName))
            })
        }

        // ── Discovery: Author List ────────────────────────────────────────────
        composable(
            route = "author_list?search={search}",
            arguments = listOf(navArgument("search") { nullable = true; defaultValue = null }),
        ) {
            // initialSearch is read from SearchIntent for Screen.Authors.route, not from this
            // route's "search" argument. The consumeFor call runs while this entry composes.
            AuthorListScreen(onBack = { navController.popBackStack() }, onAuthorSelect = { authorId ->
                navController.navigate(Screen.AuthorDetail.createRoute(authorId))
            }, initialSearch = com.draroren.librarian.util.SearchIntent.consumeFor(Screen.Authors.route))
        }

        // ── Discovery: Series List ────────────────────────────────────────────
        composable(
            route = Screen.SeriesList.route,
        ) {
            SeriesListScreen(onBack = { navController.popBackStack() }, onSeriesSelect = { seriesId, title ->
                navController.navigate(Screen.BookList.createRoute(seriesId, title))
            })
        }

        // ── Discovery: Favorites ──────────────────────────────────────────────
        composable(
            route = Screen.Favorites.route,
        ) {
            com.draroren.librarian.ui.screens.discovery.FavoritesScreen(onBack = { navController.popBackStack() }, onNavigateToBook = { bookId, apiId ->
                navController.navigate(Screen.BookDetails.createRoute(bookId, apiId, null))
            })
        }

        // ── Discovery: Authors by Genre ─────────────────────────────────────
        composable(
            route = "authors_by_genre/{genreId}/{genreName}",
            arguments = listOf(
                navArgument("genreId") { type = NavType.StringType },
                navArgument("genreName") { type = NavType.StringType },
            ),
        ) {
            AuthorsByGenreScreen(onBack = { navController.popBackStack() }, onAuthorSelect = { authorId, authorName, genreId, genreName ->
                navController.navigate(
                    Screen.SeriesByAuthor.createRoute(
                        authorId = authorId,
                        authorName = authorName,
                        genreId = genreId,
                        genreName = genreName,
                    ),
                )
            })
        }

        // ── Discovery: Series by Author ─────────────────────────────────────
        composable(
            route = "series_by_author/{authorId}/{authorName}?genreId={genreId}&genreName={genreName}",
            arguments = listOf(
                navArgument("authorId") { type = NavType.StringType },
                navArgument("authorName") { type = NavType.StringType },
                navArgument("genreId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("genreName") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
            ) {
            // Only the series id and title are forwarded, so genreId on book_list is null when
            // reached from here, and bookCount is not passed on.
            SeriesByAuthorScreen(onBack = { navController.popBackStack() }, onSeriesSelect = { seriesId, seriesTitle, bookCount ->
                navController.navigate(
                    Screen.BookList.createRoute(
                        seriesId = seriesId,
                        seriesName = seriesTitle,
                    ),
                )
            })
        }

        // ── Discovery: Third-Party Browse ─────────────────────────────────────
        composable(
            route = Screen.ThirdPartyBrowse.route,
            arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
            ) {
            ThirdPartyBrowseScreen(onBack = { navController.popBackStack() }, onBookSelect = { _, _ -> })
        }

        // ── Discovery: Drive Library ──────────────────────────────────────────
        composable(
            route = Screen.DriveLibrary.route,
            arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
            ) {
            DriveLibraryScreen(onBack = { navController.popBackStack() }, onFolderSelect = { _ -> }, onBookSelect = { _, _ -> })
        }

        // ── Discovery: Book List ─────────────────────────────────────────────
        composable(
            route = "book_list/{seriesId}/{seriesName}?genreId={genreId}",
            arguments = listOf(
                navArgument("seriesId") { type = NavType.StringType },
                navArgument("seriesName") { type = NavType.StringType },
                navArgument("genreId") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
            ) {
            BookListScreen(onBack = { navController.popBackStack() }, onBookClick = { bookId ->
                navController.navigate(Screen.BookDetails.createRoute(bookId))
            }, onNavigateToCoverBrowser = { bookId, title ->
                navController.navigate(Screen.CoverBrowser.createRoute(bookId, title))
            })
        }
    }
}
