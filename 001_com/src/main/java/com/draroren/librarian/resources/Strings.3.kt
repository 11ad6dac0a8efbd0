package com.draroren.librarian.resources

/**
 * Core application string resources.
 */
object Strings {
    /**
     * Every value here is the constant's own name in lower case, and no two values repeat, so each
     * name maps to exactly one key and can be found from either spelling. These are const vals, so
     * Kotlin inlines the value into each caller at compile time. Changing a value therefore needs
     * every caller rebuilt, while renaming only the constant keeps the same key.
     */
    const val CUSTOMIZER_ACCENT = "customizer_accent"
    const val CUSTOMIZER_RESET = "customizer_reset"
    const val CUSTOMIZER_SAVE = "customizer_save"
    const val CUSTOMIZER_EDIT_COLOR = "customizer_edit_color"
    const val CUSTOMIZER_ENTER_HEX = "customizer_enter_hex"
    const val CUSTOMIZER_HEX_CODE = "customizer_hex_code"
    const val CUSTOMIZER_HEX_PLACEHOLDER = "customizer_hex_placeholder"
    const val CUSTOMIZER_SAVE_THEME = "customizer_save_theme"
    const val CUSTOMIZER_ENTER_NAME = "customizer_enter_name"
    const val CUSTOMIZER_THEME_NAME = "customizer_theme_name"
    const val CUSTOMIZER_PREVIEW = "customizer_preview"

    /**
     * The PALETTE_ hex keys are separate entries from the CUSTOMIZER_ hex keys above, even though
     * the names read alike. Changing one set does not change the other.
     */
    const val PALETTE_CREATE_NEW = "palette_create_new"
    const val PALETTE_EDIT = "palette_edit"
    const val PALETTE_DELETE = "palette_delete"
    const val PALETTE_NAME = "palette_name"
    const val PALETTE_SAVE = "palette_save"
    const val PALETTE_PREVIEW_SAMPLE = "palette_preview_sample"
    const val PALETTE_HEX_CODE = "palette_hex_code"
    const val PALETTE_HEX_PLACEHOLDER = "palette_hex_placeholder"

    const val SETTINGS_SLEEP_TIMER_DEFAULT = "settings_sleep_timer_default"
    const val SETTINGS_REWIND_SECONDS = "settings_rewind_seconds"
    const val SETTINGS_FORWARD_SECONDS = "settings_forward_seconds"

    const val LIBRARY_ALL_BOOKS = "library_all_books"
    const val LIBRARY_RECENT = "library_recent"
    const val LIBRARY_FAVORITES = "library_favorites"
    const val LIBRARY_FILTER = "library_filter"
    const val LIBRARY_FILTER_BY = "library_filter_by"
    const val LIBRARY_FILTER_ALL = "library_filter_all"
    const val LIBRARY_FILTER_READING = "library_filter_reading"
    const val LIBRARY_FILTER_FINISHED = "library_filter_finished"
    const val LIBRARY_FILTER_NOT_STARTED = "library_filter_not_started"
    const val LIBRARY_FILTER_DOWNLOADS = "library_filter_downloads"
    const val LIBRARY_NO_LIBRARIAN_JSON = "library_no_librarian_json"
    const val LIBRARY_DELETE_BOOK_TITLE = "library_delete_book_title"
    const val LIBRARY_DELETE_BOOK_MESSAGE = "library_delete_book_message"
    // Library search
    const val LIBRARY_SEARCH_HINT = "library_search_hint"
    const val LIBRARY_SEARCH_RESULTS = "library_search_results"
    const val LIBRARY_SEARCH_NO_RESULTS = "library_search_no_results"
    const val LIBRARY_SEARCH_OPEN = "library_search_open"
    const val LIBRARY_SEARCH_CLEAR = "library_search_clear"
    const val LIBRARY_SEARCH_APPLY = "library_search_apply"
    const val LIBRARY_SORT_BY = "library_sort_by"
    const val LIBRARY_SORT_ORDER = "library_sort_order"
    const val LIBRARY_SORT_BY_TITLE = "library_sort_by_title"
    const val LIBRARY_SORT_BY_AUTHOR = "library_sort_by_author"
    const val LIBRARY_SORT_BY_SERIES = "library_sort_by_series"
    const val LIBRARY_SORT_BY_DOWNLOAD_DATE = "library_sort_by_download_date"
    const val LIBRARY_SORT_BY_PROGRESS = "library_sort_by_progress"
    const val LIBRARY_SORT_DIRECTION_TOGGLE = "library_sort_direction_toggle"
    /**
     * These three keys differ from LIBRARY_MENU_MARK_READING, LIBRARY_MENU_MARK_FINISHED and
     * LIBRARY_MENU_MARK_NOT_STARTED below only by the "menu_" segment, so each set is a separate
     * entry.
     */
    const val LIBRARY_MARK_FINISHED = "library_mark_finished"
    const val LIBRARY_MARK_READING = "library_mark_reading"
    const val LIBRARY_MARK_NOT_STARTED = "library_mark_not_started"
    const val LIBRARY_FIX_MATCH = "library_fix_match"
    const val LIBRARY_FIX_MATCH_TITLE = "library_fix_match_title"
    const val LIBRARY_FIX_MATCH_MESSAGE = "library_fix_match_message"
    const val LIBRARY_FIX_MATCH_SEARCH_HINT = "library_fix_match_search_hint"
    const val LIBRARY_FIX_MATCH_NO_RESULTS = "library_fix_match_no_results"
    const val LIBRARY_FIX_MATCH_DISMISS = "library_fix_match_dismiss"
    const val LIBRARY_FIX_MATCH_DISMISS_CONFIRM = "library_fix_match_dismiss_confirm"
    const val LIBRARY_FIX_MATCH_SUCCESS = "library_fix_match_success"
    const val LIBRARY_LOCAL_BOOKS = "library_local_books"
    const val LIBRARY_BOOKS_TITLE = "library_books_title"
    const val LIBRARY_SEARCH_CD = "library_search_cd"
    const val LIBRARY_SORT_CD = "library_sort_cd"
    const val LIBRARY_LIST_VIEW = "library_list_view"
    const val LIBRARY_GRID_VIEW = "library_grid_view"
    /**
     * These two keys and GENRE_SORT_CD keep their own prefixes although they sit among the
     * LIBRARY_ keys. Only the value is looked up, so the grouping here carries no meaning.
     */
    const val VIEW_MODE_SWITCH_TO_LIST = "view_mode_switch_to_list"
    const val VIEW_MODE_SWITCH_TO_GRID = "view_mode_switch_to_grid"
    const val GENRE_SORT_CD = "genre_sort_cd"

    // Discovery / "Surprise me" and its empty-state message.
    const val DISCOVERY_SURPRISE_ME = "discovery_surprise_me"
    /**
     * This key is separate from DISCOVERY_SURPRISE_ME, so the empty-state text can change without
     * touching the action label.
     */
    const val DISCOVERY_SURPRISE_ME_EMPTY = "discovery_surprise_me_empty"

    // Personal Discovery shelf detail page
    const val DISCOVERY_SHELF_DETAIL_TITLE = "discovery_shelf_detail_title"

    // My Tag Filters screen
    const val TAG_FILTERS_TITLE = "tag_filters_title"
    const val TAG_FILTERS_ROW_SUBTITLE = "tag_filters_row_subtitle"
    const val TAG_FILTERS_EMPTY = "tag_filters_empty"
    const val TAG_FILTERS_ADD_CD = "tag_filters_add_cd"
    const val TAG_FILTERS_ADD_TITLE = "tag_filters_add_title"
    const val TAG_FILTERS_TAG_LABEL = "tag_filters_tag_label"
    const val TAG_FILTERS_MODE_REQUIRE = "tag_filters_mode_require"
    const val TAG_FILTERS_MODE_BAN = "tag_filters_mode_ban"
    const val TAG_FILTERS_LOCKED_BY_ADMIN = "tag_filters_locked_by_admin"
    const val TAG_FILTERS_REMOVE_LOCKED_ERROR = "tag_filters_remove_locked_error"
    const val TAG_FILTERS_DELETE_CD = "tag_filters_delete_cd"

    // Admin Tag Filters screen
    const val ADMIN_TAG_FILTERS_TITLE = "admin_tag_filters_title"

    // Library FAB and selection mode
    const val LIBRARY_MORE_OPTIONS = "library_more_options"
    const val LIBRARY_PLAY_QUEUE = "library_play_queue"
    const val LIBRARY_PLAYLISTS = "library_playlists"
    const val LIBRARY_GOALS = "library_goals"
    const val LIBRARY_PIN_IN_PROGRESS = "library_pin_in_progress"
    const val LIBRARY_FIX_MISSING_MATCHES = "library_fix_missing_matches"
    const val LIBRARY_SELECT_BOOKS = "library_select_books"
    const val LIBRARY_SELECTED_COUNT = "library_selected_count"
    const val LIBRARY_SELECT_ALL = "library_select_all"
    const val LIBRARY_CLEAR_SELECTION = "library_clear_selection"
    const val LIBRARY_UNSELECT = "library_unselect"
    const val LIBRARY_ADD_TO_PLAYLIST = "library_add_to_playlist"
    const val LIBRARY_ADDED_TO_PLAYLIST = "library_added_to_playlist"
    const val LIBRARY_SELECT_PLAYLIST = "library_select_playlist"
    const val LIBRARY_NO_PLAYLISTS = "library_no_playlists"
    const val LIBRARY_NO_PLAYLIST_ELIGIBLE_BOOKS = "library_no_playlist_eligible_books"
    const val LIBRARY_DELETE_BOOKS = "library_delete_books"
    /**
     * The unsuffixed LIBRARY_DELETE_SELECTED_TITLE and LIBRARY_DELETE_SELECTED_MESSAGE further
     * down are separate keys. Nothing in this object picks between the singular and the unsuffixed
     * form.
     */
    const val LIBRARY_DELETE_SELECTED_TITLE_SINGULAR = "library_delete_selected_title_singular"
    const val LIBRARY_DELETE_SELECTED_MESSAGE_SINGULAR = "library_delete_selected_message_singular"

    // Bulk fix-missing-matches overlay
    const val LIBRARY_PROCESSING_BOOKS = "library_processing_books"
    const val LIBRARY_BOOKS_COUNT = "library_books_count"
    const val LIBRARY_ETA = "library_eta"
    const val LIBRARY_SCANNING = "library_scanning"

    // Full-screen local-library loading indicator
    const val LIBRARY_LOADING_LIBRARY = "library_loading_library"

    /**
     * The LIBRARY_MENU_ group mixes action labels with status keys such as LIBRARY_MENU_MARKED_AS,
     * LIBRARY_MENU_RESYNCING and LIBRARY_MENU_SYNC_FIX_STARTED. Any LIBRARY_MENU_ key may
     * therefore be a status rather than a menu entry.
     */
    const val LIBRARY_MENU_MARK_READING = "library_menu_mark_reading"
    const val LIBRARY_MENU_MARK_FINISHED = "library_menu_mark_finished"
    const val LIBRARY_MENU_MARK_NOT_STARTED = "library_menu_mark_not_started"
    const val LIBRARY_MENU_MARKED_AS = "library_menu_marked_as"
    const val LIBRARY_MENU_ADD_TO_QUEUE = "library_menu_add_to_queue"
    const val LIBRARY_MENU_ADDED_TO_QUEUE = "library_menu_added_to_queue"
    const val LIBRARY_MENU_VIEW_DETAILS = "library_menu_view_details"
    const val LIBRARY_MENU_FIX_MATCH = "library_menu_fix_match"
    const val LIBRARY_MENU_RESYNC_METADATA = "library_menu_resync_metadata"
    const val LIBRARY_MENU_RESYNCING = "library_menu_resyncing"
    const val LIBRARY_MENU_RESYNCED = "library_menu_resynced"
    const val LIBRARY_MENU_NO_DOWNLOAD_PATH = "library_menu_no_download_path"
    const val LIBRARY_MENU_RESYNC_ERROR = "library_menu_resync_error"
    const val LIBRARY_MENU_SYNC_PROGRESS = "library_menu_sync_progress"
    const val LIBRARY_MENU_SYNC_FIX = "library_menu_sync_fix"
    const val LIBRARY_MENU_SYNC_FIX_STARTED = "library_menu_sync_fix_started"
    const val LIBRARY_MENU_SYNC_FIX_ERROR = "library_menu_sync_fix_error"
    /**
     * Unlike the LIBRARY_MENU_SYNC_FIX_ keys just above, these LIBRARY_SYNC_FIX_ keys have no
     * "menu_" segment in their values.
     */
    const val LIBRARY_SYNC_FIX_VERIFYING = "library_sync_fix_verifying"
    const val LIBRARY_SYNC_FIX_SYNCING = "library_sync_fix_syncing"
    const val LIBRARY_SYNC_FIX_CHECKED = "library_sync_fix_checked"
    const val LIBRARY_SYNC_FIX_REPAIRING = "library_sync_fix_repairing"
    const val LIBRARY_SYNC_FIX_COMPLETE = "library_sync_fix_complete"
    const val LIBRARY_SYNC_FIX_CANCELLED = "library_sync_fix_cancelled"
    const val LIBRARY_MENU_FIND_COVER = "library_menu_find_cover"
    const val LIBRARY_MENU_DELETE_BOOK = "library_menu_delete_book"
    const val LIBRARY_DELETE_SELECTED_TITLE = "library_delete_selected_title"
    const val LIBRARY_DELETE_SELECTED_MESSAGE = "library_delete_selected_message"

    // Combine Books
    const val LIBRARY_MENU_COMBINE_BOOKS = "library_menu_combine_books"
    const val LIBRARY_COMBINE_DIALOG_TITLE = "library_combine_dialog_title"
    const val LIBRARY_COMBINE_TITLE_LABEL = "library_combine_title_label"
    const val LIBRARY_COMBINE_AUTHOR_LABEL = "library_combine_author_label"
    const val LIBRARY_COMBINE_SERIES_LABEL = "library_combine_series_label"
    const val LIBRARY_COMBINE_SERIES_NUMBER_LABEL = "library_combine_series_number_label"
    const val LIBRARY_COMBINE_CONFIRM = "library_combine_confirm"
    const val LIBRARY_COMBINE_SUCCESS = "library_combine_success"
    const val LIBRARY_COMBINE_ERROR = "library_combine_error"

    // Uncombine Book
    const val LIBRARY_MENU_SPLIT_BOOK = "library_menu_split_book"
    /**
     * LIBRARY_MENU_SPLIT_BOOK, LIBRARY_MENU_UNCOMBINE and LIBRARY_MENU_UNDO_SPLIT are three
     * distinct keys, each with its own success and error pair.
     */
    const val LIBRARY_MENU_UNCOMBINE = "library_menu_uncombine"
    const val LIBRARY_UNCOMBINE_SUCCESS = "library_uncombine_success"
    const val LIBRARY_UNCOMBINE_ERROR = "library_uncombine_error"
    const val LIBRARY_MENU_UNDO_SPLIT = "library_menu_undo_split"
    const val LIBRARY_UNDO_SPLIT_SUCCESS = "library_undo_split_success"
    const val LIBRARY_UNDO_SPLIT_ERROR = "library_undo_split_error"

    // Custom Split Book
    const val SPLIT_BOOK_TITLE = "split_book_title"
    const val SPLIT_BOOK_GROUP_LABEL = "split_book_group_label"
    const val SPLIT_BOOK_GROUP_TITLE_LABEL = "split_book_group_title_label"
    const val SPLIT_BOOK_ADD_GROUP = "split_book_add_group"
    const val SPLIT_BOOK_MOVE_TO_PREVIOUS_GROUP = "split_book_move_to_previous_group"
    const val SPLIT_BOOK_MOVE_TO_NEXT_GROUP = "split_book_move_to_next_group"
    const val SPLIT_BOOK_CONFIRM = "split_book_confirm"
    const val SPLIT_BOOK_NOT_ENOUGH_FILES = "split_book_not_enough_files"
    const val SPLIT_BOOK_SUCCESS = "split_book_success"
    const val SPLIT_BOOK_ERROR = "split_book_error"
    /**
     * The keys from here to the end of the group keep the LIBRARY_ prefix even though they follow
     * the SPLIT_BOOK_ keys. Their values match their names, not the group they sit in.
     */
    const val LIBRARY_LINKED_BOOK = "library_linked_book"
    const val LIBRARY_DISMISSED_MATCH = "library_dismissed_match"
    const val LIBRARY_MATCH_APPLIED = "library_match_applied"
    const val LIBRARY_COVER_SAVED = "library_cover_saved"
    const val LIBRARY_NO_COVER_ON_SERVER = "library_no_cover_on_server"
    const val LIBRARY_COVER_DOWNLOAD_FAILED = "library_cover_download_failed"
    const val LIBRARY_UPDATED_BOOK = "library_updated_book"
    const val LIBRARY_DELETE_FAILED = "library_delete_failed"

    const val BROWSE_TITLE = "browse_title"
    const val BROWSE_GENRES = "browse_genres"
    const val BROWSE_AUTHORS = "browse_authors"
    const val BROWSE_SERIES = "browse_series"
    const val BROWSE_NEW_RELEASES = "browse_new_releases"

    /**
     * Several SEARCH_ keys, such as SEARCH_ADD_TO_QUEUE, SEARCH_ADD_TO_PLAYLIST and
     * SEARCH_NO_PLAYLISTS, have LIBRARY_ counterparts with different values. The two screens
     * therefore keep separate entries for the same action.
     */
    const val SEARCH_TITLE = "search_title"
    const val SEARCH_HINT = "search_hint"
    const val SEARCH_NO_RESULTS = "search_no_results"
    const val SEARCH_RESULTS = "search_results"
    const val SEARCH_MORE_OPTIONS_CD = "search_more_options_cd"
    const val SEARCH_SELECT_RANDOM = "search_select_random"
    const val SEARCH_NO_BOOKS = "search_no_books"
    const val SEARCH_NO_RESULTS_WITH_QUERY = "search_no_results_with_query"
    const val SEARCH_QUEUED_WIFI = "search_queued_wifi"
    const val SEARCH_STARTED_DOWNLOAD = "search_started_download"
    const val SEARCH_FAILED_DOWNLOAD = "search_failed_download"
    const val SEARCH_EMPTY_STATE = "search_empty_state"
    const val SEARCH_TAG_BOOK = "search_tag_book"
    const val SEARCH_ADDED_TO_QUEUE = "search_added_to_queue"
    const val SEARCH_ADD_TO_QUEUE = "search_add_to_queue"
    const val SEARCH_ADD_TO_PLAYLIST = "search_add_to_playlist"
    const val SEARCH_NO_PLAYLISTS = "search_no_playlists"
    const val SEARCH_ADDED_TO_PLAYLIST_NAME = "search_added_to_playlist_name"

    const val PROFILE_TITLE = "profile_title"
    const val PROFILE_STATS = "profile_stats"
    const val PROFILE_ACHIEVEMENTS = "profile_achievements"
    const val PROFILE_SETTINGS = "profile_settings"

    /**
     * BADGES_TITLE and BADGES_SCREEN_TITLE are separate keys, as are BADGES_RECENT and
     * BADGES_LATEST and BADGES_TOTAL and BADGES_POINTS_TOTAL. Changing one key in a pair does not
     * change the other.
     */
    const val BADGES_TITLE = "badges_title"
    const val BADGES_LOCKED = "badges_locked"
    const val BADGES_PROGRESS = "badges_progress"
    const val BADGES_UNLOCK = "badges_unlock"
    const val BADGES_SCREEN_TITLE = "badges_screen_title"
    const val BADGES_REFRESH_CD = "badges_refresh_cd"
    const val BADGES_EMPTY = "badges_empty"
    const val BADGES_EMPTY_SUB = "badges_empty_sub"
    const val BADGES_STATUS_EARNED = "badges_status_earned"
    const val BADGES_TIMES_EARNED = "badges_times_earned"
    const val BADGES_PROGRESS_LABEL = "badges_progress_label"
    const val BADGES_ERROR_UNKNOWN = "badges_error_unknown"
    const val BADGES_ALL = "badges_all"
    const val BADGES_TOTAL = "badges_total"
    const val BADGES_POINTS_TOTAL = "badges_points_total"
    const val BADGES_RECENT = "badges_recent"
    const val BADGES_LATEST = "badges_latest"
    const val BADGES_EARNED_TOAST = "badges_earned_toast"
}
