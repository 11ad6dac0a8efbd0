package com.draroren.librarian.resources

/**
 * Each value is a lookup key, not the text shown to the user, and is always the constant's own
 * name in lowercase. Keep that pattern when adding entries so a key can be found from its constant
 * and back. Every value here is distinct. Two constants with the same value would resolve to one
 * shared entry, so check for clashes before adding. Because these are const vals, Kotlin copies
 * the string into each place that uses it when compiling. Code compiled against an older copy of
 * this object keeps the old key until it is rebuilt.
 */
object Strings {
    // Downloads
    const val DOWNLOAD_VERIFICATION_UNAVAILABLE = "download_verification_unavailable"
    const val DOWNLOAD_STATUS_EXTRACTING = "download_status_extracting"
    const val DOWNLOAD_STATUS_COMPLETED = "download_status_completed"
    const val DOWNLOAD_STATUS_FAILED = "download_status_failed"
    const val DOWNLOAD_STATUS_CANCELLED = "download_status_cancelled"
    const val DOWNLOAD_ETA_FMT = "download_eta_fmt"
    const val DOWNLOAD_ETA_NONE = "download_eta_none"
    const val DOWNLOAD_ERROR_FMT = "download_error_fmt"
    const val DOWNLOAD_UNKNOWN_BOOK = "download_unknown_book"

    // Notes Panel
    const val NOTES_PANEL_TITLE = "notes_panel_title"
    const val NOTES_PANEL_CHARACTERS = "notes_panel_characters"
    const val NOTES_PANEL_DESCRIPTION = "notes_panel_description"

    /**
     * These keys carry on from the notes panel entries above. The blank line groups them without a
     * new heading, and they sit under the same "Notes Panel" comment.
     */
    const val NOTES_TAP_TO_ADD = "notes_tap_to_add"
    /**
     * This key does not start with the NOTES_ prefix used by its neighbours. Search by the full
     * name rather than the prefix when gathering every notes-panel key.
     */
    const val CHARACTERS_TAP_TO_ADD = "characters_tap_to_add"
    const val NOTES_SEARCH_PLACEHOLDER = "notes_search_placeholder"
    const val NOTES_SEARCH_CD = "notes_search_cd"
    const val NOTES_CLEAR_CD = "notes_clear_cd"
    const val NOTES_CLOSE = "notes_close"
    const val NOTES_PUBLIC_CD = "notes_public_cd"
    const val NOTES_JUMP_CD = "notes_jump_cd"
    const val NOTES_SERIES_LABEL = "notes_series_label"

    // Listening Sessions
    const val TIMELINE_SESSIONS_TITLE = "timeline_sessions_title"
    const val TIMELINE_STAT_LISTENED = "timeline_stat_listened"
    const val TIMELINE_STAT_BOOKS = "timeline_stat_books"
    const val TIMELINE_STAT_SESSIONS = "timeline_stat_sessions"
    const val TIMELINE_LABEL_START = "timeline_label_start"
    const val TIMELINE_LABEL_END = "timeline_label_end"
    const val TIMELINE_LABEL_DURATION = "timeline_label_duration"
    const val TIMELINE_LABEL_FROM = "timeline_label_from"
    const val TIMELINE_LABEL_TO = "timeline_label_to"
    const val TIMELINE_LABEL_SPEED = "timeline_label_speed"

    /**
     * The blank lines in this section only group related keys. Every key from here to the next
     * heading still belongs under "Listening Sessions".
     */
    const val TIMELINE_NO_END = "timeline_no_end"
    const val TIMELINE_NO_DATA = "timeline_no_data"
    const val TIMELINE_ERROR_LOADING = "timeline_error_loading"

    const val TIMELINE_SEGMENT_RANGE_FMT = "timeline_segment_range_fmt"
    const val TIMELINE_SEGMENT_RANGE_WITH_CHAPTER_FMT = "timeline_segment_range_with_chapter_fmt"
    const val TIMELINE_TOTAL_LISTENING = "timeline_total_listening"
    const val TIMELINE_LISTENING = "timeline_listening"
    const val TIMELINE_DETAIL_LISTENED_LABEL = "timeline_detail_listened_label"
    const val TIMELINE_DETAIL_PERIOD_LABEL = "timeline_detail_period_label"
    const val TIMELINE_NO_BOOK_DETAILS = "timeline_no_book_details"

    // Empty State
    const val TIMELINE_EMPTY_TITLE = "timeline_empty_title"
    const val TIMELINE_EMPTY_SUBTITLE = "timeline_empty_subtitle"

    /**
     * The "Empty State" heading above covers only the two TIMELINE_EMPTY keys. The NETWORK_ERROR
     * keys from here down to "Speed Selector" have no heading of their own.
     */
    const val NETWORK_ERROR_PROBLEM_TITLE = "network_error_problem_title"
    const val NETWORK_ERROR_MORE_DETAILS = "network_error_more_details"
    const val NETWORK_ERROR_SIGN_OUT = "network_error_sign_out"

    const val NETWORK_ERROR_TROUBLESHOOTING_TITLE = "network_error_troubleshooting_title"
    /**
     * The numbered tips are separate keys rather than one list. Adding or removing a tip means
     * adding or removing a constant here, and the new value must follow the same numbering.
     */
    const val NETWORK_ERROR_TIP_1 = "network_error_tip_1"
    const val NETWORK_ERROR_TIP_2 = "network_error_tip_2"
    const val NETWORK_ERROR_TIP_3 = "network_error_tip_3"
    const val NETWORK_ERROR_TIP_4 = "network_error_tip_4"

    const val NETWORK_ERROR_DETAILS_TITLE = "network_error_details_title"
    const val NETWORK_ERROR_MSG_LABEL = "network_error_msg_label"
    const val NETWORK_ERROR_STATUS_CODE_LABEL = "network_error_status_code_label"
    const val NETWORK_ERROR_TECH_DETAILS_LABEL = "network_error_tech_details_label"
    const val NETWORK_ERROR_TIMESTAMP_LABEL = "network_error_timestamp_label"

    /**
     * These two keys are named after specific status numbers. A status with no key of its own
     * needs a new constant here, as do the cases below it.
     */
    const val NETWORK_ERROR_MSG_502 = "network_error_msg_502"
    const val NETWORK_ERROR_MSG_500 = "network_error_msg_500"

    /**
     * These cases are named by kind of failure rather than by status number.
     * NETWORK_ERROR_MSG_DEFAULT is the only general-purpose entry among them.
     */
    const val NETWORK_ERROR_MSG_TIMEOUT = "network_error_msg_timeout"
    const val NETWORK_ERROR_MSG_UNREACHABLE = "network_error_msg_unreachable"
    const val NETWORK_ERROR_MSG_NO_INTERNET = "network_error_msg_no_internet"
    const val NETWORK_ERROR_MSG_DEFAULT = "network_error_msg_default"

    // Speed Selector
    const val SPEED_SELECTOR_TITLE = "speed_selector_title"
    const val SPEED_SELECTOR_RESET = "speed_selector_reset"
    const val SPEED_SELECTOR_DONE = "speed_selector_done"
    const val SPEED_SELECTOR_PRESET_NORMAL = "speed_selector_preset_normal"
    const val SPEED_SELECTOR_FINE_ADJ = "speed_selector_fine_adj"
    const val SPEED_SELECTOR_PITCH_TITLE = "speed_selector_pitch_title"
    const val SPEED_SELECTOR_PITCH_NORMAL = "speed_selector_pitch_normal"
    const val SPEED_SELECTOR_CD_SLIDER = "speed_selector_cd_slider"
    const val SPEED_SELECTOR_CD_PRECISE = "speed_selector_cd_precise"
    const val SPEED_SELECTOR_CD_DECREASE = "speed_selector_cd_decrease"
    const val SPEED_SELECTOR_CD_INCREASE = "speed_selector_cd_increase"
    const val SPEED_SELECTOR_CD_RESET_PITCH = "speed_selector_cd_reset_pitch"
    const val SPEED_SELECTOR_LABEL_PRECISE = "speed_selector_label_precise"

    // Note Editor
    const val NOTE_EDITOR_ADD_TITLE = "note_editor_add_title"
    /**
     * The add and edit titles are separate keys, so each mode can carry its own text.
     */
    const val NOTE_EDITOR_EDIT_TITLE = "note_editor_edit_title"

    const val NOTE_EDITOR_CONTENT_LABEL = "note_editor_content_label"
    const val NOTE_EDITOR_TIMESTAMP_LABEL = "note_editor_timestamp_label"
    /**
     * NOTE_EDITOR_SAVE and NOTE_EDITOR_SAVE_BTN further down are distinct keys with distinct
     * values. Merging them would make the two places that use them share one entry.
     */
    const val NOTE_EDITOR_SAVE = "note_editor_save"
    const val NOTE_EDITOR_DELETE = "note_editor_delete"
    const val NOTE_EDITOR_DELETE_CONFIRM_TITLE = "note_editor_delete_confirm_title"
    const val NOTE_EDITOR_DELETE_CONFIRM_MSG = "note_editor_delete_confirm_msg"
    const val NOTE_EDITOR_PLACEHOLDER = "note_editor_placeholder"
    const val NOTE_EDITOR_ATTACH_POS_FMT = "note_editor_attach_pos_fmt"
    const val NOTE_EDITOR_AT_POS_FMT = "note_editor_at_pos_fmt"
    const val NOTE_EDITOR_MAKE_PUBLIC = "note_editor_make_public"
    const val NOTE_EDITOR_SAVE_BTN = "note_editor_save_btn"

    // Badges
    const val BADGES_ACHIEVEMENTS = "badges_achievements"
    const val BADGES_EXPAND = "badges_expand"
    const val BADGES_COLLAPSE = "badges_collapse"
    const val BADGES_PERCENT_FMT = "badges_percent_fmt"
    const val BADGES_HIDDEN_TIERS_FMT = "badges_hidden_tiers_fmt"
    const val BADGES_CATEGORY_COUNT_FMT = "badges_category_count_fmt"
    const val BADGES_POINTS_EARNED_FMT = "badges_points_earned_fmt"

    // Goals
    const val STATS_GOALS_TITLE = "stats_goals_title"
    const val STATS_GOALS_SUBTITLE = "stats_goals_subtitle"

    // Activity Feed
    const val STATS_DAILY_LISTENING_HEADER = "stats_daily_listening_header"
    const val STATS_ACTIVITY_ACTION_DETAILS_FMT = "stats_activity_action_details_fmt"
    const val STATS_SECTION_COLLAPSE_CD = "stats_section_collapse_cd"
    const val STATS_SECTION_EXPAND_CD = "stats_section_expand_cd"

    // Stats Sections
    const val STATS_TOTAL_TIME = "stats_total_time"
    const val STATS_MAX_STREAK = "stats_max_streak"
    const val STATS_STREAK = "stats_streak"
    const val STATS_STREAK_DAYS_FMT = "stats_streak_days_fmt"

    // User Stats Screen
    const val STATS_DOWNLOADED_LABEL = "stats_downloaded_label"
    const val STATS_STARTED_LABEL = "stats_started_label"
    const val STATS_FINISHED_LABEL = "stats_finished_label"
    const val STATS_COMPLETION_RATE = "stats_completion_rate"
    /**
     * This key and BADGES_PERCENT_FMT differ only in prefix. They are separate entries, so
     * changing one leaves the other as it was.
     */
    const val STATS_PERCENT_FMT = "stats_percent_fmt"
    const val STATS_PERCENT_COMPLETE_FMT = "stats_percent_complete_fmt"

    // Books Flags
    const val STATS_BOOKS_DOWNLOADED_TITLE = "stats_books_downloaded_title"
    const val STATS_BOOKS_STARTED_TITLE = "stats_books_started_title"
    const val STATS_BOOKS_FINISHED_TITLE = "stats_books_finished_title"
    const val STATS_NO_DOWNLOADED_BOOKS = "stats_no_downloaded_books"
    const val STATS_NO_STARTED_BOOKS = "stats_no_started_books"
    const val STATS_NO_FINISHED_BOOKS = "stats_no_finished_books"

    // Request Detail
    const val REQUEST_DETAIL_TITLE = "request_detail_title"
    const val REQUEST_DETAIL_NOT_FOUND = "request_detail_not_found"
    const val REQUEST_DETAIL_REQ_HEADER = "request_detail_req_header"
    const val REQUEST_DETAIL_RESP_HEADER = "request_detail_resp_header"
    const val REQUEST_DETAIL_HEADERS_LABEL = "request_detail_headers_label"
    const val REQUEST_DETAIL_BODY_LABEL = "request_detail_body_label"
    const val REQUEST_DETAIL_STATUS_FMT = "request_detail_status_fmt"
    const val REQUEST_DETAIL_DURATION_FMT = "request_detail_duration_fmt"

    const val REQUEST_DETAIL_CHIP_FULL = "request_detail_chip_full"
    const val REQUEST_DETAIL_CHIP_REQ_URL = "request_detail_chip_req_url"
    const val REQUEST_DETAIL_CHIP_REQ_HEADERS = "request_detail_chip_req_headers"
    const val REQUEST_DETAIL_CHIP_RESP_HEADERS = "request_detail_chip_resp_headers"
    const val REQUEST_DETAIL_CHIP_REQ_BODY = "request_detail_chip_req_body"
    const val REQUEST_DETAIL_CHIP_COPY_URL = "request_detail_chip_copy_url"
    const val REQUEST_DETAIL_CHIP_COPY_HEADERS = "request_detail_chip_copy_headers"
    const val REQUEST_DETAIL_CHIP_COPY_BODY = "request_detail_chip_copy_body"

    // Log Viewer
    const val LOG_VIEWER_TITLE = "log_viewer_title"
    const val LOG_VIEWER_CD_FILTER = "log_viewer_cd_filter"
    const val LOG_VIEWER_CD_CLEAR = "log_viewer_cd_clear"
    const val LOG_VIEWER_FILTER_LABEL = "log_viewer_filter_label"
    const val LOG_VIEWER_CD_CLEAR_FILTER = "log_viewer_cd_clear_filter"
    const val LOG_VIEWER_LEVEL_LABEL = "log_viewer_level_label"
    const val LOG_VIEWER_TAG_LABEL = "log_viewer_tag_label"
    const val LOG_VIEWER_TAG_ALL = "log_viewer_tag_all"
    const val LOG_VIEWER_EMPTY_NONE = "log_viewer_empty_none"
    const val LOG_VIEWER_EMPTY_FILTERED = "log_viewer_empty_filtered"
    const val LOG_VIEWER_CD_SCROLL_BOTTOM = "log_viewer_cd_scroll_bottom"
    const val LOG_VIEWER_MSG_LABEL = "log_viewer_msg_label"
    const val LOG_VIEWER_THROWABLE_LABEL = "log_viewer_throwable_label"

    // Skin Detail
    const val SKIN_DETAIL_TITLE = "skin_detail_title"
    const val SKIN_DETAIL_ERROR_DEFAULT = "skin_detail_error_default"
    const val SKIN_DETAIL_PREVIEW_NOT_AVAIL = "skin_detail_preview_not_avail"
    const val SKIN_DETAIL_EDIT = "skin_detail_edit"
    const val SKIN_DETAIL_VIEW_ORIGINAL = "skin_detail_view_original"
    const val SKIN_DETAIL_APPLY_SKIN = "skin_detail_apply_skin"
    const val SKIN_DETAIL_DOWNLOADING_PROGRESS = "skin_detail_downloading_progress"
    const val SKIN_DETAIL_INSTALLING_PROGRESS = "skin_detail_installing_progress"
    const val SKIN_DETAIL_DOWNLOAD_INSTALL = "skin_detail_download_install"
    const val SKIN_DETAIL_FORK_THIS = "skin_detail_fork_this"
    const val SKIN_DETAIL_DELETE_SKIN = "skin_detail_delete_skin"

    // Find Cover
    const val FIND_COVER_TITLE = "find_cover_title"
    const val FIND_COVER_FROM_SERVER = "find_cover_from_server"
    const val FIND_COVER_FETCHING = "find_cover_fetching"
    const val FIND_COVER_FETCH_API = "find_cover_fetch_api"
    const val FIND_COVER_SEARCH_WEB = "find_cover_search_web"
    const val FIND_COVER_SEARCH_WEB_DESC = "find_cover_search_web_desc"
    const val FIND_COVER_PASTE_URL = "find_cover_paste_url"
    const val FIND_COVER_URL_LABEL = "find_cover_url_label"
    const val FIND_COVER_URL_PLACEHOLDER = "find_cover_url_placeholder"
    const val FIND_COVER_PASTE_CD = "find_cover_paste_cd"

    // Book Edit
    const val BOOK_EDIT_TITLE = "book_edit_title"
    const val BOOK_EDIT_TITLE_LABEL = "book_edit_title_label"
    const val BOOK_EDIT_AUTHOR_LABEL = "book_edit_author_label"
    const val BOOK_EDIT_NARRATOR_LABEL = "book_edit_narrator_label"
    const val BOOK_EDIT_SERIES_LABEL = "book_edit_series_label"
    const val BOOK_EDIT_SERIES_NUM_LABEL = "book_edit_series_num_label"
    const val BOOK_EDIT_GENRES_LABEL = "book_edit_genres_label"
    const val BOOK_EDIT_DESC_LABEL = "book_edit_desc_label"
    /**
     * This key and SAVE_AND_SUBMIT break the BOOK_EDIT_ prefix that the rest of this section uses.
     * A search on that prefix alone misses both of them.
     */
    const val EDIT_BOOK_TITLE_FMT = "edit_book_title_fmt"
    /**
     * The value drops the section prefix just as the name does. It follows the lowercase-name rule
     * like every other entry.
     */
    const val SAVE_AND_SUBMIT = "save_and_submit"

    // Player Overlays / CDs
    const val PLAYER_CD_PLAY = "player_cd_play"
    const val PLAYER_CD_PAUSE = "player_cd_pause"
    const val PLAYER_CD_SKIP_FORWARD = "player_cd_skip_forward"
    const val PLAYER_CD_SKIP_BACKWARD = "player_cd_skip_backward"
    const val PLAYER_CD_NEXT_CHAPTER = "player_cd_next_chapter"
    const val PLAYER_CD_PREV_CHAPTER = "player_cd_prev_chapter"

    // Author / Series Browsing
    const val AUTHOR_SERIES_SEARCH_PLACEHOLDER = "author_series_search_placeholder"
    const val AUTHOR_SERIES_SUBTITLE = "author_series_subtitle"
    const val AUTHOR_SERIES_ONLY_GENRE = "author_series_only_genre"
    const val AUTHOR_SERIES_ALL_GENRES = "author_series_all_genres"
    const val AUTHOR_SERIES_NO_CONTENT_TITLE = "author_series_no_content_title"
    const val AUTHOR_SERIES_NO_CONTENT_MSG = "author_series_no_content_msg"
    const val AUTHOR_SERIES_HEADER_SERIES = "author_series_header_series"
    const val AUTHOR_SERIES_HEADER_STANDALONE = "author_series_header_standalone"

    // Browse / Recent
    const val BROWSE_SAVED_FAVORITES = "browse_saved_favorites"
    const val BROWSE_NO_RECENT_BOOKS = "browse_no_recent_books"
    const val BROWSE_SERIES_BOOK_COUNT = "browse_series_book_count"
    const val BROWSE_ACCOUNT_NOT_CONNECTED = "browse_account_not_connected"
    const val BROWSE_SIGN_IN_TO_BROWSE_FMT = "browse_sign_in_to_browse_fmt"
    const val BROWSE_ROOT = "browse_root"
    const val BROWSE_ADD_FOLDER_TO_LIBRARY_CD = "browse_add_folder_to_library_cd"
    const val BROWSE_ADD_TO_LIBRARY_CD = "browse_add_to_library_cd"
    const val BROWSE_NO_AUDIOBOOKS_ROOT = "browse_no_audiobooks_root"
    const val BROWSE_FOLDER_EMPTY = "browse_folder_empty"
}
