/*
 * Defines the app's navigation destinations as a sealed set of singleton screens, each pairing a
 * route pattern with a title string and an icon. Patterns mark arguments as {name} placeholders,
 * either as path segments or as query parameters. Builder functions on some objects and in the
 * companion turn argument values into concrete routes, adding optional query parameters only when
 * a value is supplied. String arguments are made route-safe in one of three ways: replacing "/"
 * with "_", hand-rolled percent escaping, or Base64url with a "b64:" prefix that decodeViewerArg
 * reverses.
 */
package com.draroren.librarian.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FontDownload
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Http
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.IntegrationInstructions
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Recommend
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector
import io.ktor.http.encodeURLParameter
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * The route is a pattern, not a ready route, wherever it contains {placeholders}. titleKey holds
 * either a lookup key such as "nav_browse" or literal display text such as "Edit Profile", and
 * nothing in this class resolves it.
 */
sealed class Screen(
    val route: String,
    val titleKey: String,
    val icon: ImageVector
) {
    object Browse : Screen("browse", "nav_browse", Icons.Default.CloudDownload)
    object RecentlyAdded : Screen("recently_added", "recently_added", Icons.Default.Book)
    object Search : Screen("search", "nav_search", Icons.Default.Search)
    object Library : Screen("library", "nav_library", Icons.AutoMirrored.Filled.List)
    object Player : Screen("player", "nav_player", Icons.Default.PlayArrow)
    object Statistics : Screen("statistics", "nav_statistics", Icons.Default.BarChart)
    object ActivityHistory : Screen("activity_history", "activity_history_title", Icons.Default.History)
    /**
     * Every argument here is an optional query parameter. listeningCalendar() in the companion
     * builds the concrete route, for example listeningCalendar(streakDays = 5) gives
     * "listening_calendar?streakDays=5".
     */
    object ListeningCalendar : Screen("listening_calendar?streakDays={streakDays}&endDate={endDate}&allStreaks={allStreaks}", "Listening Calendar", Icons.Default.CalendarMonth)
    object ProfileEdit : Screen("profile_edit", "Edit Profile", Icons.Default.Edit)
    object Goals : Screen("goals", "Reading Goals", Icons.Default.Flag)
    /**
     * goalDetail() in the companion fills {goalId}, for example goalDetail(3) gives
     * "goal_detail/3".
     */
    object GoalDetail : Screen("goal_detail/{goalId}", "Goal Details", Icons.Default.Flag)
    object BookListeningHistory : Screen("book_listening_history/{bookId}?apiId={apiId}", "Listening History", Icons.Default.History) {
        fun route(bookId: Int, apiId: Int? = null): String {
            // apiId is optional, so route(12, 3) gives "book_listening_history/12?apiId=3" and
            // route(12) gives "book_listening_history/12".
            val apiIdParam = if (apiId != null) "?apiId=$apiId" else ""
            return "book_listening_history/$bookId$apiIdParam"
        }
    }
    object Timeline : Screen("timeline", "timeline_title", Icons.Default.Timeline)
    /**
     * dayTimeline() in the companion inserts dayPeriod as given, with no escaping.
     */
    object DayTimeline : Screen("day_timeline/{dayPeriod}", "Day Timeline", Icons.Default.Today)
    // Settings stack
    object Settings : Screen("settings", "nav_settings", Icons.Default.Settings)
    object SettingsAccount : Screen("settings_account", "Account & Sync", Icons.Default.Person)
    object SettingsPlayback : Screen("settings_playback", "Playback & Controls", Icons.Default.PlayCircle)
    object SettingsAudio : Screen("settings_audio", "Audio & Sound", Icons.Default.GraphicEq)
    object SettingsDownloads : Screen("settings_downloads", "Library & Downloads", Icons.Default.Download)
    object SettingsIntegrations : Screen("settings_integrations", "Integrations & Automation", Icons.Default.Extension)
    object SettingsNotifications : Screen("settings_notifications", "Notifications", Icons.Default.Notifications)
    object SettingsAbout : Screen("settings_about", "About & Advanced", Icons.Default.Info)
    object SettingsDiagnostics : Screen("settings_diagnostics", "Developer & Diagnostics", Icons.Default.BugReport)
    object AutomationIntents : Screen("automation_intents", "Automation Intents", Icons.Default.IntegrationInstructions)
    object BluetoothSettings : Screen("bluetooth_settings", "Bluetooth & Headset", Icons.Default.Bluetooth)

    object UIConfiguration : Screen("ui_configuration", "Player UI", Icons.Default.Palette)

    /**
     * All three ids are optional query parameters, built by bookDetails() in the companion.
     */
    object BookDetails : Screen("book_details?bookId={bookId}&apiId={apiId}&localId={localId}", "Book Details", Icons.Default.Book)
    /**
     * route(7) gives "split_book/7".
     */
    object SplitBook : Screen("split_book/{bookId}", "Split Book", Icons.AutoMirrored.Filled.CallSplit) {
        fun route(bookId: Int) = "split_book/$bookId"
    }
    object Badges : Screen("badges", "Badges", Icons.Default.EmojiEvents)
    object LookAndFeel : Screen("look_and_feel", "look_and_feel_title", Icons.Default.Palette)
    object FontPicker : Screen("font_picker", "font_picker_title", Icons.Default.FontDownload)
    object ThemeBrowser : Screen("theme_browser", "Themes", Icons.Default.ColorLens)
    object ThemeCustomizer : Screen("theme_customizer", "Theme Customizer", Icons.Default.Palette)
    /**
     * This is a member property rather than an object, so it can be read on any Screen value and
     * always returns the LookAndFeel singleton.
     */
    @Deprecated("Use Screen.LookAndFeel", ReplaceWith("Screen.LookAndFeel"))
    val SkinBrowser: LookAndFeel get() = LookAndFeel
    object PlayerBackgroundBrowser : Screen("player_background_browser", "Choose Player Background", Icons.Default.Image)
    object SkinGallery : Screen("skin_gallery", "Skin Gallery", Icons.Default.CloudDownload)
    object ThemeGallery : Screen("theme_gallery", "Theme Gallery", Icons.Default.CloudDownload)
    object SkinDetail : Screen("skin_detail", "Skin Details", Icons.Default.Info)
    object MySkins : Screen("my_skins", "My Skins", Icons.Default.Folder)
    /**
     * Every builder below sets source. starter() passes no ids, fork() adds forkSourceId, and
     * edit() adds editSkinId. Ids are inserted as given, for example fork("abc") gives
     * "skin_editor?source=fork&forkSourceId=abc".
     */
    object SkinEditor : Screen(
        "skin_editor?editSkinId={editSkinId}&source={source}&forkSourceId={forkSourceId}",
        "Skin Editor",
        Icons.Default.Edit,
    ) {
        fun starter() = "skin_editor?source=starter"
        fun fork(sourceId: String) = "skin_editor?source=fork&forkSourceId=$sourceId"
        fun edit(skinId: String) = "skin_editor?editSkinId=$skinId&source=edit"
    }
    object Messages : Screen("messages", "Messages", Icons.Default.Email)
    object MessageHistory : Screen("message_history", "History", Icons.Default.History)
    object Playlists : Screen("playlists", "Playlists", Icons.AutoMirrored.Filled.PlaylistPlay)
    object PlaylistDetail : Screen("playlist_detail/{playlistId}", "Playlist", Icons.AutoMirrored.Filled.PlaylistPlay)
    object Lists : Screen("lists", "Lists", Icons.AutoMirrored.Filled.PlaylistPlay)
    object Recommendations : Screen("recommendations", "Recommendations", Icons.Default.Recommend)
    /**
     * listId is inserted unescaped, so route("x1") gives "list_detail/x1".
     */
    object ListDetail : Screen("list_detail/{listId}", "List", Icons.AutoMirrored.Filled.PlaylistPlay) {
        fun route(listId: String) = "list_detail/$listId"
    }
    object BlockedItems : Screen("blocked_items", "Blocked Items", Icons.Default.Block)
    object QueueManager : Screen("queue_manager", "Queue", Icons.AutoMirrored.Filled.PlaylistPlay)
    object GenreList : Screen("genre_list", "Genres", Icons.Default.Category)
    object AuthorList : Screen("author_list", "Authors", Icons.Default.Person)
    object SeriesList : Screen("series_list", "Series", Icons.AutoMirrored.Filled.LibraryBooks)
    object AuthorsByGenre : Screen("authors_by_genre", "Authors", Icons.Default.Person)
    object SeriesByAuthor : Screen("series_by_author", "Series & Books", Icons.AutoMirrored.Filled.LibraryBooks)
    object BookList : Screen("book_list", "Books", Icons.Default.Book)
    object DiscoveryShelfDetail : Screen("discovery_shelf_detail", "Discovery Shelf", Icons.Default.Book)
    object TagFilters : Screen("tag_filters", "Content Tag Filters", Icons.Default.Book)
    object AdminUserTagFilters : Screen("admin_user_tag_filters", "User Tag Filters", Icons.Default.Book)
    object Favorites : Screen("favorites", "Favorites", Icons.Default.CollectionsBookmark)
    object PendingContributions : Screen("pending_contributions", "Pending Edits", Icons.Default.Edit)
    /**
     * coverBrowser() in the companion percent-escapes the url value before it lands in this query
     * parameter.
     */
    object CoverBrowser : Screen("cover_browser/{bookId}?url={url}", "Cover Browser", Icons.Default.Image)
    /**
     * bookNotes() in the companion fills {bookId}.
     */
    object Notes : Screen("notes/{bookId}", "Notes", Icons.AutoMirrored.Filled.Notes)
    // File viewer: full-screen in-app viewer. Path and name are passed as
    // Base64-url-safe encoded route args.
    object FileViewer : Screen("file_viewer?path={path}&name={name}&bookId={bookId}", "Viewer", Icons.Default.Description)
    object ForcePasswordChange : Screen("force_password_change", "Set Password", Icons.Default.Lock)
    object Admin : Screen("admin", "Admin", Icons.Default.Build)
    object AdminUsers : Screen("admin_users", "Admin Users", Icons.Default.People)
    object ConnectedServices : Screen("connected_services", "Connected Services", Icons.Default.Hub)
    object BackendPicker : Screen("backend_picker", "Add a Service", Icons.Default.AddCircle)
    /**
     * Each of the route() builders on the backend and library objects below inserts its id or type
     * string as given, with no escaping.
     */
    object BackendDetail : Screen("backend_detail/{backendType}", "Service Details", Icons.Default.Info) {
        fun route(backendType: String) = "backend_detail/$backendType"
    }
    object BackendDetailById : Screen("backend_detail_by_id/{backendId}", "Service Details", Icons.Default.Info) {
        fun route(backendId: String) = "backend_detail_by_id/$backendId"
    }
    object BackendConfig : Screen("backend_config/{backendType}", "Connect Service", Icons.Default.Settings) {
        fun route(backendType: String) = "backend_config/$backendType"
    }
    object ThirdPartyBrowse : Screen("third_party_browse/{backendId}", "Third-party Library", Icons.Default.Storage) {
        fun route(id: String) = "third_party_browse/$id"
    }
    object DriveLibrary : Screen("drive_library/{backendId}", "Drive Library", Icons.Default.Storage) {
        fun route(id: String) = "drive_library/$id"
    }

    object RequestTracker : Screen("request_tracker", "Request Tracker", Icons.Default.Http)
    object LogViewer : Screen("log_viewer", "Log Viewer", Icons.Default.BugReport)
    object ServiceLogViewer : Screen("service_log_viewer", "Service Heartbeat Log", Icons.Default.History)
    object ShowFtue : Screen("show_ftue", "Show FTUE", Icons.Default.BugReport)

    /**
     * Route builders live here, so callers write Screen.bookDetails(...) without referring to a
     * particular screen object.
     */
    companion object {
        /** Prefix that marks a Base64-encoded viewer arg. */
        private const val VIEWER_ARG_PREFIX = "b64:"

        /**
         * Parameters are added in a fixed order: bookId, then apiId, then localId.
         * bookDetails(apiId = 7, localId = 2) gives "book_details?apiId=7&localId=2", and a call
         * with no arguments gives the bare "book_details".
         */
        fun bookDetails(bookId: Int? = null, apiId: Int? = null, localId: Int? = null): String {
            val params = mutableListOf<String>()
            if (bookId != null) params.add("bookId=$bookId")
            if (apiId != null) params.add("apiId=$apiId")
            if (localId != null) params.add("localId=$localId")
            return if (params.isEmpty()) "book_details" else "book_details?${params.joinToString("&")}"
        }

        /**
         * allStreaks is added only when true, so false and the default produce the same route.
         * endDate is inserted unescaped. listeningCalendar(3, "d", true) gives
         * "listening_calendar?allStreaks=true&streakDays=3&endDate=d".
         */
        fun listeningCalendar(streakDays: Int? = null, endDate: String? = null, allStreaks: Boolean = false): String {
            val params = mutableListOf<String>()
            if (allStreaks) params.add("allStreaks=true")
            if (streakDays != null) params.add("streakDays=$streakDays")
            if (endDate != null) params.add("endDate=$endDate")
            return if (params.isEmpty()) "listening_calendar" else "listening_calendar?${params.joinToString("&")}"
        }

        /**
         * player(4, 9000) gives "player/4?startPosition=9000", and player(4) gives "player/4".
         */
        fun player(bookId: Int, startPosition: Long? = null): String {
            return if (startPosition != null) "player/$bookId?startPosition=$startPosition" else "player/$bookId"
        }

        /**
         * Appends the id as a path segment, for example skinDetail("x") gives "skin_detail/x".
         */
        fun skinDetail(skinId: String) = "skin_detail/$skinId"

        // Player route that accepts a directory path; `%` is escaped first so the
        // escapes added afterwards aren't encoded twice.
        fun playerDir(dir: String): String {
            // Characters outside this list, such as "+" or ":", pass through unchanged. For
            // example "my books/a b" becomes "my%20books%2Fa%20b", giving
            // "player?dir=my%20books%2Fa%20b". A literal "50%" becomes "50%25" because "%" is
            // replaced before anything else.
            val encoded = dir
                .replace("%", "%25")
                .replace(" ", "%20")
                .replace("/", "%2F")
                .replace("?", "%3F")
                .replace("#", "%23")
                .replace("&", "%26")
                .replace("=", "%3D")
            return "player?dir=$encoded"
        }

        /**
         * A null, empty or whitespace-only focus yields plain "settings". Any other value is
         * inserted as given, for example settings("audio") gives "settings?focus=audio".
         */
        fun settings(focus: String? = null): String {
            return if (focus.isNullOrBlank()) "settings" else "settings?focus=$focus"
        }

        /**
         * Only "/" is replaced, so a search for "AC/DC" gives "author_list?search=AC_DC". Other
         * reserved characters are not escaped.
         */
        fun authorList(search: String? = null): String {
            return if (search.isNullOrBlank()) "author_list"
            else "author_list?search=${search.replace("/", "_")}"
        }

        fun authorsByGenre(genreId: Int, genreName: String): String {
            // "/" is swapped for "_" before Ktor's URL-parameter encoding, so the name stays a
            // single path segment. "Sci-Fi/Fantasy" becomes "Sci-Fi_Fantasy", giving
            // "authors_by_genre/4/Sci-Fi_Fantasy" for genreId 4.
            val encodedName = genreName.replace("/", "_").encodeURLParameter()
            return "authors_by_genre/$genreId/$encodedName"
        }

        fun seriesByAuthor(authorId: Int, authorName: String, genreId: Int? = null, genreName: String? = null): String {
            // The author name gets only the "/" replacement, while genreName also goes through
            // encodeURLParameter.
            val encodedName = authorName.replace("/", "_")
            // The genre query is added only when both genreId and genreName are non-null, so
            // passing just one of them drops both.
            return if (genreId != null && genreName != null) {
                "series_by_author/$authorId/$encodedName?genreId=$genreId&genreName=${genreName.replace("/", "_").encodeURLParameter()}"
            } else {
                "series_by_author/$authorId/$encodedName"
            }
        }

        fun bookList(seriesId: Int, seriesName: String, genreId: Int? = null): String {
            // seriesName becomes one path segment after "/" is replaced, so bookList(2, "A/B", 5)
            // gives "book_list/2/A_B?genreId=5".
            val encodedName = seriesName.replace("/", "_")
            return if (genreId != null) {
                "book_list/$seriesId/$encodedName?genreId=$genreId"
            } else {
                "book_list/$seriesId/$encodedName"
            }
        }

        fun discoveryShelfDetail(shelfKey: String, title: String): String {
            // Both values are slash-replaced so each stays a single path segment.
            // discoveryShelfDetail("new/hot", "New") gives "discovery_shelf_detail/new_hot/New".
            return "discovery_shelf_detail/${shelfKey.replace("/", "_")}/${title.replace("/", "_")}"
        }

        fun adminUserTagFilters(userId: String, userName: String): String {
            // userId is inserted as given, and only userName has "/" replaced with "_".
            return "admin_user_tag_filters/$userId/${userName.replace("/", "_")}"
        }

        fun messageDetail(messageId: String) = "message_detail/$messageId"

        /**
         * Both builders here insert the integer id as a path segment, for example
         * playlistDetail(8) gives "playlist_detail/8".
         */
        fun playlistDetail(playlistId: Int) = "playlist_detail/$playlistId"

        fun goalDetail(goalId: Int) = "goal_detail/$goalId"

        fun coverBrowser(bookId: Int, initialUrl: String): String {
            // Hand-rolled encoding; `%` first so added escapes aren't re-encoded.
            val encoded = initialUrl
                .replace("%", "%25")
                .replace("+", "%2B")
                .replace(" ", "%20")
                .replace("/", "%2F")
                .replace("?", "%3F")
                .replace("#", "%23")
                .replace("&", "%26")
                .replace("=", "%3D")
            // Only the url value is escaped, and bookId is an Int, so the path part needs no
            // escaping.
            return "cover_browser/$bookId?url=$encoded"
        }

        fun dayTimeline(dayPeriod: String) = "day_timeline/$dayPeriod"

        fun bookNotes(bookId: Int): String = "notes/$bookId"

        // Search with optional pre-set filter and query; both are passed as
        // Base64-encoded viewer args.
        fun search(filter: String? = null, query: String? = null): String {
            val args = listOfNotNull(
                filter?.let { "filter=${encodeViewerArg(it)}" },
                query?.let { "query=${encodeViewerArg(it)}" },
            )
            // filter always precedes query when both are given. With neither, the bare
            // Search.route is returned, which is "search".
            return if (args.isEmpty()) Search.route else "${Search.route}?${args.joinToString("&")}"
        }

        /**
         * Path and name are always Base64url-encoded without padding. The result uses only
         * letters, digits, "-" and "_", so slashes, "&" and "=" inside a file path can't break the
         * route's segments or query.
         */
        fun fileViewer(path: String, name: String, bookId: Int? = null): String {
            val encodedPath = encodeViewerArg(path)
            val encodedName = encodeViewerArg(name)
            // bookId is appended only when the caller passes one.
            val bookIdParam = if (bookId != null) "&bookId=$bookId" else ""
            // fileViewer("/a/b.pdf", "b.pdf", 9) ends in "&bookId=9", and with no bookId the route
            // ends right after the encoded name.
            return "file_viewer?path=$encodedPath&name=$encodedName$bookIdParam"
        }

        /**
         * Base64url-encode an arg string without padding, prefixed with `b64:` so the
         * decoder can tell it apart from percent-encoded args.
         */
        @OptIn(ExperimentalEncodingApi::class)
        private fun encodeViewerArg(value: String): String =
            VIEWER_ARG_PREFIX +
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
                    .encode(value.encodeToByteArray())

        /**
         * Decode a viewer route arg. `b64:`-prefixed args are Base64 decoded (empty
         * string on failure); anything else goes through a minimal `%XX` decoder.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun decodeViewerArg(raw: String): String {
            // Only the "b64:" prefix selects the Base64 branch. Any other string, including one
            // produced by playerDir or coverBrowser, takes the percent branch.
            return if (raw.startsWith(VIEWER_ARG_PREFIX)) {
                try {
                    // ABSENT_OPTIONAL accepts input with or without padding, so unpadded output
                    // from encodeViewerArg decodes. Malformed Base64 throws, and the catch below
                    // turns that into "". decodeToString replaces invalid UTF-8 sequences instead
                    // of throwing.
                    Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
                        .decode(raw.removePrefix(VIEWER_ARG_PREFIX))
                        .decodeToString()
                } catch (e: Exception) {
                    ""
                }
            } else {
                // Minimal `%XX` percent decoding. Order matters — `%25` last so we
                // don't re-decode the literal `%` of an already-decoded escape.
                raw
                    .replace("%3D", "=")
                    .replace("%26", "&")
                    .replace("%23", "#")
                    .replace("%3F", "?")
                    .replace("%2F", "/")
                    .replace("%20", " ")
                    .replace("%25", "%")
            }
        }

        /**
         * A null recipient or subject is omitted; the recipient is inserted as given and the
         * subject is percent-encoded. For example, composeMessage(subject = "Hi") gives
         * "compose_message?subject=Hi".
         */
        fun composeMessage(recipient: String? = null, subject: String? = null): String {
            val params = mutableListOf<String>()
            if (recipient != null) params.add("recipient=$recipient")
            if (subject != null) params.add("subject=${subject.encodeURLParameter()}")
            // When both are given, recipient precedes subject. composeMessage("r1", "Hello there")
            // gives "compose_message?recipient=r1&subject=Hello%20there".
            return if (params.isEmpty()) "compose_message" else "compose_message?${params.joinToString("&")}"
        }
    }
}
