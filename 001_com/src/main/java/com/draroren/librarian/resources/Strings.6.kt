package com.draroren.librarian.resources

// String keys for the theme editor, theme gallery, book details, lists, blocking,
// playback extras, profile and customizer screens.
object Strings {
    // Theme editor (create / edit theme).
    const val THEME_EDITOR_DEFAULT_NAME = "theme_editor_default_name"
    /**
     * Every value is its constant's name in lower case. These are const val, so the string is
     * copied into each caller at compile time. Changing a value means rebuilding every caller.
     * Renaming only the constant leaves the string as it was.
     */
    const val THEME_EDITOR_DEFAULT_DESC = "theme_editor_default_desc"
    const val THEME_EDITOR_TITLE_EDIT = "theme_editor_title_edit"
    const val THEME_EDITOR_TITLE_CREATE = "theme_editor_title_create"
    const val THEME_EDITOR_SAVE_SUCCESS = "theme_editor_save_success"
    const val THEME_EDITOR_SAVE_FAILED = "theme_editor_save_failed"
    const val THEME_EDITOR_FIELD_NAME = "theme_editor_field_name"
    const val THEME_EDITOR_FIELD_DESC = "theme_editor_field_desc"
    const val THEME_EDITOR_SECTION_COLORS = "theme_editor_section_colors"
    const val THEME_EDITOR_SECTION_OPTIONAL = "theme_editor_section_optional"
    /**
     * The editor's color keys have no _DESC companions, unlike the customizer color keys further
     * down. The two sets are separate keys and do not pair one to one.
     */
    const val THEME_EDITOR_COLOR_PRIMARY = "theme_editor_color_primary"
    const val THEME_EDITOR_COLOR_ACCENT = "theme_editor_color_accent"
    const val THEME_EDITOR_COLOR_BACKGROUND = "theme_editor_color_background"
    const val THEME_EDITOR_COLOR_SURFACE = "theme_editor_color_surface"
    const val THEME_EDITOR_COLOR_TEXT = "theme_editor_color_text"
    const val THEME_EDITOR_COLOR_PROGRESS_ACTIVE = "theme_editor_color_progress_active"
    const val THEME_EDITOR_COLOR_PROGRESS_INACTIVE = "theme_editor_color_progress_inactive"
    const val THEME_EDITOR_COLOR_TIME_TEXT = "theme_editor_color_time_text"
    const val THEME_EDITOR_COLOR_BUTTON_TINT = "theme_editor_color_button_tint"
    const val THEME_EDITOR_COLOR_BORDER = "theme_editor_color_border"
    const val THEME_EDITOR_COLOR_OVERLAY = "theme_editor_color_overlay"
    const val THEME_EDITOR_OPTIONAL_TAG = "theme_editor_optional_tag"
    const val THEME_EDITOR_PICKER_TITLE = "theme_editor_picker_title"
    const val THEME_EDITOR_PICKER_HEX_LABEL = "theme_editor_picker_hex_label"
    const val THEME_EDITOR_PICKER_PRESETS = "theme_editor_picker_presets"
    const val THEME_EDITOR_PICKER_APPLY = "theme_editor_picker_apply"


    // Theme gallery
    const val THEME_GALLERY_LOAD_FAILED = "theme_gallery_load_failed"
    const val THEME_GALLERY_EMPTY = "theme_gallery_empty"
    /**
     * The _CD suffix marks content descriptions, as the section comments for playback status and
     * profile header icons state.
     */
    const val THEME_GALLERY_RATING_CD = "theme_gallery_rating_cd"
    const val THEME_GALLERY_DOWNLOADS_CD = "theme_gallery_downloads_cd"
    /**
     * THEME_GALLERY_UNKNOWN_AUTHOR and PROFILE_UNKNOWN_AUTHOR have different values. Nothing in
     * this object ties the two together.
     */
    const val THEME_GALLERY_UNKNOWN_AUTHOR = "theme_gallery_unknown_author"
    const val THEME_GALLERY_DOWNLOAD_DIALOG_TITLE = "theme_gallery_download_dialog_title"
    const val THEME_GALLERY_DOWNLOAD_CONFIRM = "theme_gallery_download_confirm"
    const val THEME_GALLERY_DOWNLOAD_BUTTON = "theme_gallery_download_button"
    const val THEME_GALLERY_ERROR_UNKNOWN = "theme_gallery_error_unknown"

    // Book details
    const val BOOK_DETAILS_TITLE = "book_details_title"
    const val BOOK_DETAILS_RECOMMEND = "book_details_recommend"
    const val BOOK_DETAILS_MORE_OPTIONS = "book_details_more_options"
    const val BOOK_DETAILS_SUGGEST_EDIT = "book_details_suggest_edit"
    const val BOOK_DETAILS_SUBMIT_LOCAL_EDITS = "book_details_submit_local_edits"
    const val BOOK_DETAILS_SUBMITTED_SNACKBAR = "book_details_submitted_snackbar"
    const val BOOK_DETAILS_EDIT_QUEUED_SNACKBAR = "book_details_edit_queued_snackbar"
    const val BOOK_DETAILS_EDIT_SAVED_LOCALLY_SNACKBAR = "book_details_edit_saved_locally_snackbar"
    const val BOOK_DETAILS_NO_EDITS_TO_SUBMIT_SNACKBAR = "book_details_no_edits_to_submit_snackbar"
    const val BOOK_DETAILS_MARK_STATUS = "book_details_mark_status"
    const val BOOK_DETAILS_MARK_READ = "book_details_mark_read"
    const val BOOK_DETAILS_UNMARK_READ = "book_details_unmark_read"

    // Lists
    const val LIST_ADD_TO_LIST = "list_add_to_list"
    const val LIST_NEW_LIST = "list_new_list"
    const val LIST_NEW_LIST_NAME_HINT = "list_new_list_name_hint"
    const val LIST_DEFAULT_READ_QUEUE = "list_default_read_queue"
    const val LIST_CREATE = "list_create"
    const val LIST_RENAME = "list_rename"
    const val LIST_DELETE = "list_delete"
    const val LIST_DELETE_CONFIRM = "list_delete_confirm"
    const val LIST_REMOVE_FROM_LIST = "list_remove_from_list"
    /**
     * Lists mixes the LIST_ and LISTS_ prefixes. Each value follows its own name's prefix, so a
     * search on one prefix misses keys with the other.
     */
    const val LISTS_TITLE = "lists_title"
    const val LISTS_EMPTY_TITLE = "lists_empty_title"
    const val LISTS_EMPTY = "lists_empty"
    const val LIST_DETAIL_EMPTY = "list_detail_empty"

    // Blocking
    const val BLOCK_BOOK = "block_book"
    const val BLOCK_AUTHOR = "block_author"
    const val BLOCK_SERIES = "block_series"
    const val BLOCK_TAG = "block_tag"
    const val UNBLOCK = "unblock"
    const val BLOCKED_ITEMS_TITLE = "blocked_items_title"
    const val BLOCKED_ITEMS_SUBTITLE = "blocked_items_subtitle"
    const val BLOCKED_ITEMS_EMPTY = "blocked_items_empty"

    // Blocked items screen
    const val BLOCKED_BOOKS_SECTION = "blocked_books_section"
    const val BLOCKED_AUTHORS_SECTION = "blocked_authors_section"
    const val BLOCKED_SERIES_SECTION = "blocked_series_section"
    const val BLOCKED_TAGS_SECTION = "blocked_tags_section"
    const val BLOCKED_TAGS_ADD_ACTION = "blocked_tags_add_action"
    const val BLOCKED_ADD_TAG_CARD_TITLE = "blocked_add_tag_card_title"
    const val BLOCKED_ADD_BOOK_CARD_TITLE = "blocked_add_book_card_title"
    const val BLOCKED_SEARCH_BY_TITLE_LABEL = "blocked_search_by_title_label"
    const val BLOCKED_NO_MATCHES = "blocked_no_matches"
    const val BLOCKED_CURRENTLY_BLOCKED_TITLE = "blocked_currently_blocked_title"
    const val BLOCKED_ACTION_FAILED = "blocked_action_failed"
    const val BLOCKED_SEARCH_FAILED = "blocked_search_failed"

    // Book details actions
    const val BOOK_DETAILS_ADD_TO_QUEUE = "book_details_add_to_queue"
    const val BOOK_DETAILS_ADD_TO_PLAYLIST = "book_details_add_to_playlist"
    const val BOOK_DETAILS_FIX_MATCH = "book_details_fix_match"
    const val BOOK_DETAILS_RESYNC_METADATA = "book_details_resync_metadata"
    const val BOOK_DETAILS_PULL_FROM_SERVER = "book_details_pull_from_server"
    const val BOOK_DETAILS_TAGS = "book_details_tags"
    const val BOOK_DETAILS_SYNC_PROGRESS = "book_details_sync_progress"
    const val BOOK_DETAILS_FIND_COVER_IMAGE = "book_details_find_cover_image"
    const val BOOK_DETAILS_DELETE_BOOK = "book_details_delete_book"
    const val BOOK_DETAILS_DELETE_CONFIRM = "book_details_delete_confirm"
    const val BOOK_DETAILS_LOADING = "book_details_loading"
    const val BOOK_DETAILS_FAILED_TO_LOAD = "book_details_failed_to_load"
    const val BOOK_DETAILS_SELECT_PLAYLIST = "book_details_select_playlist"
    const val BOOK_DETAILS_NO_PLAYLISTS = "book_details_no_playlists"
    const val BOOK_DETAILS_ENRICH_GOOGLE_BOOKS = "book_details_enrich_google_books"
    const val BOOK_DETAILS_IN_QUEUE = "book_details_in_queue"
    const val BOOK_DETAILS_WISHLISTED = "book_details_wishlisted"
    const val BOOK_DETAILS_FINISHED = "book_details_finished"
    /**
     * BOOK_READ_BANNER drops the BOOK_DETAILS_ prefix used by its neighbours, and its value drops
     * it too.
     */
    const val BOOK_READ_BANNER = "book_read_banner"

    // Listening history
    const val BOOK_LISTENING_HISTORY_TITLE = "book_listening_history_title"
    /**
     * Both _FMT and _FORMAT are used as suffixes in this object, and each value keeps whichever
     * suffix its name has.
     */
    const val BOOK_LISTENING_HISTORY_SUMMARY_FMT = "book_listening_history_summary_fmt"
    const val BOOK_LISTENING_HISTORY_SESSIONS_FMT = "book_listening_history_sessions_fmt"
    const val BOOK_LISTENING_HISTORY_EMPTY = "book_listening_history_empty"

    /**
     * BOOK_FINISHED_BANNER sits after the listening history keys but, like BOOK_READ_BANNER,
     * starts with "book_" rather than "book_details_".
     */
    const val BOOK_FINISHED_BANNER = "book_finished_banner"

    const val BOOK_DETAILS_READ_TITLE = "book_details_read_title"
    const val BOOK_DETAILS_FINISHED_TITLE = "book_details_finished_title"
    const val BOOK_DETAILS_PERCENT_COMPLETE = "book_details_percent_complete"
    const val BOOK_DETAILS_ESTIMATED_FINISH = "book_details_estimated_finish"
    const val BOOK_DETAILS_SET_COMPLETION_GOAL = "book_details_set_completion_goal"

    const val BOOK_DETAILS_WARNING_CD = "book_details_warning_cd"

    const val BOOK_DETAILS_PLAYBACK_PAUSED_DOWNLOAD_REQUIRED = "book_details_playback_paused_download_required"
    const val BOOK_DETAILS_DRAG_TO_REORDER = "book_details_drag_to_reorder"

    // Recommend Book dialog
    const val BOOK_DETAILS_RECOMMEND_BOOK = "book_details_recommend_book"
    const val BOOK_DETAILS_MESSAGE_OPTIONAL = "book_details_message_optional"
    const val BOOK_DETAILS_SEND = "book_details_send"

    // Book Details info dialog
    const val BOOK_DETAILS_DIALOG_PROGRESS = "book_details_dialog_progress"
    const val BOOK_DETAILS_DIALOG_NO_PROGRESS = "book_details_dialog_no_progress"
    const val BOOK_DETAILS_DIALOG_DOWNLOAD_INFO = "book_details_dialog_download_info"
    const val BOOK_DETAILS_DIALOG_FIRST_SEEN = "book_details_dialog_first_seen"
    const val BOOK_DETAILS_DIALOG_BOOKMARKS = "book_details_dialog_bookmarks"
    const val BOOK_DETAILS_DIALOG_FILES_COUNT = "book_details_dialog_files_count"
    const val BOOK_DETAILS_DIALOG_NO_FILES = "book_details_dialog_no_files"
    const val BOOK_DETAILS_DIALOG_UNKNOWN_DATE = "book_details_dialog_unknown_date"

    // Playback status content descriptions
    const val PLAYING_CD = "playing_cd"
    const val FINISHED_CD = "finished_cd"
    const val NOT_STARTED_CD = "not_started_cd"
    /**
     * This key sits under the content description heading but has no _CD suffix. It is distinct
     * from BOOK_DETAILS_PERCENT_COMPLETE.
     */
    const val LIBRARY_BOOK_PERCENT_COMPLETE = "library_book_percent_complete"

    // Search and chapters
    const val SEARCH_CD = "search_cd"
    const val CLOSE_SEARCH_CD = "close_search_cd"
    const val CHAPTER_CD = "chapter_cd"
    const val CURRENTLY_PLAYING_CD = "currently_playing_cd"
    const val NO_CHAPTERS_AVAILABLE = "no_chapters_available"

    // Bookmarks
    const val BOOKMARK_POSITION_FORMAT = "bookmark_position_format"
    const val BOOKMARK_TITLE_OPTIONAL = "bookmark_title_optional"
    const val BOOKMARK_NOTE_OPTIONAL = "bookmark_note_optional"

    // Speed / sleep timer
    const val SPEED_VALUE_FORMAT = "speed_value_format"
    const val REMAINING_FORMAT = "remaining_format"
    /**
     * SLEEP_TIMER_OFF is grouped with the speed keys rather than the sleep timer section below.
     * Its value still begins with "sleep_timer_", like the others of that prefix.
     */
    const val SLEEP_TIMER_OFF = "sleep_timer_off"
    const val HISTORY_SESSION_DATETIME_FORMAT = "history_session_datetime_format"

    // Librarian logo
    const val LIBRARIAN_LOGO_CD = "librarian_logo_cd"

    // Earned-badge toast
    const val BADGE_EARNED_TOAST_TITLE = "badge_earned_toast_title"

    /**
     * The prefix here is BADGE_TOAST_, not BADGE_EARNED_TOAST_ as on the title key above.
     */
    const val BADGE_TOAST_TIER_POINTS_FORMAT = "badge_toast_tier_points_format"

    // Admin
    const val ADMIN_TITLE = "admin_title"
    const val ADMIN_USER_MANAGEMENT = "admin_user_management"
    const val ADMIN_USER_MANAGEMENT_DESC = "admin_user_management_desc"

    // Rewind rules editor
    const val REWIND_ADD_RULE = "rewind_add_rule"
    const val REWIND_PAUSE_LABEL = "rewind_pause_label"
    const val REWIND_LABEL = "rewind_label"
    const val REWIND_REMOVE_RULE_CD = "rewind_remove_rule_cd"
    const val REWIND_LAST_SILENCE = "rewind_last_silence"

    // Sleep timer
    const val SLEEP_TIMER_SELECT_DURATION = "sleep_timer_select_duration"
    const val SLEEP_TIMER_STOP = "sleep_timer_stop"
    const val SLEEP_TIMER_ACTIVE = "sleep_timer_active"
    const val SLEEP_TIMER_FADING_OUT = "sleep_timer_fading_out"
    /**
     * The number 5 is part of the key's value, so the key name and value stay the same only as
     * long as the step they name does.
     */
    const val SLEEP_TIMER_ADD_5_MIN = "sleep_timer_add_5_min"

    // Profile header action icon content descriptions
    const val PROFILE_ADMIN_CD = "profile_admin_cd"
    const val PROFILE_EDIT_PROFILE_CD = "profile_edit_profile_cd"
    const val PROFILE_ADMIN_USERS_CD = "profile_admin_users_cd"

    // Login
    const val LOG_IN = "log_in"
    const val SIGN_UP = "sign_up"

    // Profile card
    const val PROFILE_POINTS = "profile_points"
    const val PROFILE_RECENT = "profile_recent"
    const val PROFILE_VIEW_ALL_BADGES = "profile_view_all_badges"

    // Statistics card
    const val PROFILE_TOTAL_TIME = "profile_total_time"
    const val PROFILE_AVG_SESSION = "profile_avg_session"
    const val PROFILE_STREAK = "profile_streak"
    const val PROFILE_STREAK_DAYS_FORMAT = "profile_streak_days_format"

    // Book progress stats
    const val PROFILE_BOOK_PROGRESS = "profile_book_progress"
    const val PROFILE_DOWNLOADED = "profile_downloaded"
    const val PROFILE_STARTED = "profile_started"
    const val PROFILE_FINISHED = "profile_finished"
    const val PROFILE_VIEW_FULL_TIMELINE = "profile_view_full_timeline"

    // Sign-in prompt
    const val PROFILE_LOG_IN_OR_SIGN_UP = "profile_log_in_or_sign_up"
    const val PROFILE_CONTINUE_BROWSING = "profile_continue_browsing"

    // Currently listening section
    const val PROFILE_MOVE_UP = "profile_move_up"
    const val PROFILE_MOVE_DOWN = "profile_move_down"
    const val PROFILE_UNKNOWN_AUTHOR = "profile_unknown_author"
    const val PROFILE_START_DATE = "profile_start_date"
    const val PROFILE_NOT_SYNCED = "profile_not_synced"
    const val PROFILE_CONNECT_SERVICE_SUPPORT = "profile_connect_service_support"
    const val PROFILE_CONNECT_SERVICE_ACTION = "profile_connect_service_action"
    const val PROFILE_PLAY_FROM_HERE = "profile_play_from_here"
    const val PROFILE_COMPLETION_RATE = "profile_completion_rate"

    // General toggle labels
    const val COLLAPSE = "collapse"
    const val EXPAND = "expand"

    // Customizer screen
    const val CUSTOMIZER_PREVIEW_CD = "customizer_preview_cd"
    const val CUSTOMIZER_RENAME_THEME = "customizer_rename_theme"
    const val CUSTOMIZER_OPEN_SKIN_EDITOR_CD = "customizer_open_skin_editor_cd"
    const val CUSTOMIZER_CUSTOMIZE_COLORS = "customizer_customize_colors"
    const val CUSTOMIZER_TAP_COLOR_INSTRUCTION = "customizer_tap_color_instruction"
    const val CUSTOMIZER_COLOR_PRIMARY = "customizer_color_primary"
    const val CUSTOMIZER_COLOR_PRIMARY_DESC = "customizer_color_primary_desc"
    const val CUSTOMIZER_COLOR_ACCENT = "customizer_color_accent"
    const val CUSTOMIZER_COLOR_ACCENT_DESC = "customizer_color_accent_desc"
    const val CUSTOMIZER_COLOR_SURFACE = "customizer_color_surface"
    const val CUSTOMIZER_COLOR_SURFACE_DESC = "customizer_color_surface_desc"
    const val CUSTOMIZER_COLOR_TEXT = "customizer_color_text"
    const val CUSTOMIZER_COLOR_TEXT_DESC = "customizer_color_text_desc"
    const val CUSTOMIZER_COLOR_PROGRESS_ACTIVE = "customizer_color_progress_active"
    const val CUSTOMIZER_COLOR_PROGRESS_ACTIVE_DESC = "customizer_color_progress_active_desc"
    const val CUSTOMIZER_COLOR_PROGRESS_INACTIVE = "customizer_color_progress_inactive"
    const val CUSTOMIZER_COLOR_PROGRESS_INACTIVE_DESC = "customizer_color_progress_inactive_desc"
    const val CUSTOMIZER_COLOR_BUTTON_TINT = "customizer_color_button_tint"
}
