package com.draroren.librarian.resources

// Resource key names for the backend info, admin users, browse, book list,
// listening calendar, stats and goals screens.
object Strings {
    /**
     * Every value is its constant's name in lower case, and no two values repeat. Keeping that
     * pattern means a key can be read straight off the constant, and two constants can't quietly
     * point at the same entry. These are const val, so each string is copied into its callers at
     * compile time. Changing a value therefore means rebuilding every module that reads it.
     * Renaming only the constant leaves the looked-up key as it was.
     */
    const val BACKEND_INFO_PLEX_DESCRIPTION = "backend_info_plex_description"
    /**
     * Each backend in this block has the same four numbered bullet keys, 1 to 4. A further bullet
     * needs its own constant for every backend that should show it.
     */
    const val BACKEND_INFO_PLEX_BULLET_1 = "backend_info_plex_bullet_1"
    const val BACKEND_INFO_PLEX_BULLET_2 = "backend_info_plex_bullet_2"
    const val BACKEND_INFO_PLEX_BULLET_3 = "backend_info_plex_bullet_3"
    const val BACKEND_INFO_PLEX_BULLET_4 = "backend_info_plex_bullet_4"

    /**
     * The Google Drive and Dropbox blocks each have a NAME key, and the Plex block above does not.
     * Code that looks up a name by backend should be checked against this before a Plex name is
     * assumed to exist here.
     */
    const val BACKEND_INFO_GDRIVE_NAME = "backend_info_gdrive_name"
    const val BACKEND_INFO_GDRIVE_DESCRIPTION = "backend_info_gdrive_description"
    const val BACKEND_INFO_GDRIVE_BULLET_1 = "backend_info_gdrive_bullet_1"
    const val BACKEND_INFO_GDRIVE_BULLET_2 = "backend_info_gdrive_bullet_2"
    const val BACKEND_INFO_GDRIVE_BULLET_3 = "backend_info_gdrive_bullet_3"
    const val BACKEND_INFO_GDRIVE_BULLET_4 = "backend_info_gdrive_bullet_4"

    const val BACKEND_INFO_DROPBOX_NAME = "backend_info_dropbox_name"
    const val BACKEND_INFO_DROPBOX_DESCRIPTION = "backend_info_dropbox_description"
    const val BACKEND_INFO_DROPBOX_BULLET_1 = "backend_info_dropbox_bullet_1"
    const val BACKEND_INFO_DROPBOX_BULLET_2 = "backend_info_dropbox_bullet_2"
    const val BACKEND_INFO_DROPBOX_BULLET_3 = "backend_info_dropbox_bullet_3"
    const val BACKEND_INFO_DROPBOX_BULLET_4 = "backend_info_dropbox_bullet_4"
    /**
     * Declaration order has no effect on any key. PROFILE_UPDATE_SUCCESS sits inside this admin
     * users run, but its key is still profile_update_success, so moving lines between groups only
     * changes how the file reads.
     */
    const val ADMIN_USERS_TITLE = "admin_users_title"
    const val ADMIN_USERS_ADD_CD = "admin_users_add_cd"
    const val ADMIN_USERS_SEARCH_HINT = "admin_users_search_hint"
    const val ADMIN_USERS_EMPTY = "admin_users_empty"
    const val ADMIN_USERS_COUNT = "admin_users_count"
    const val ADMIN_USERS_NO_NAME = "admin_users_no_name"
    const val ADMIN_USERS_ROLE_FALLBACK = "admin_users_role_fallback"
    const val ADMIN_USERS_MUST_SET_PASSWORD = "admin_users_must_set_password"
    const val ADMIN_USERS_SEND_LINK = "admin_users_send_link"
    const val ADMIN_USERS_CREATE_TITLE = "admin_users_create_title"
    const val ADMIN_USERS_NAME_LABEL = "admin_users_name_label"
    const val ADMIN_USERS_EMAIL_LABEL = "admin_users_email_label"
    const val ADMIN_USERS_USERNAME_LABEL = "admin_users_username_label"
    const val ADMIN_USERS_LINK_HELPER = "admin_users_link_helper"
    const val ADMIN_USERS_CREATE_SEND = "admin_users_create_send"
    const val ADMIN_USERS_CREATED_FALLBACK = "admin_users_created_fallback"
    const val ADMIN_USERS_VERIFY = "admin_users_verify"
    const val ADMIN_USERS_PENDING_LABEL = "admin_users_pending_label"
    const val ADMIN_USERS_VERIFIED_FALLBACK = "admin_users_verified_fallback"
    const val ADMIN_USERS_OTP_SENT = "admin_users_otp_sent"
    const val PROFILE_UPDATE_SUCCESS = "profile_update_success"
    const val ADMIN_USERS_LOGIN_QR = "admin_users_login_qr"
    const val ADMIN_USERS_QR_TITLE = "admin_users_qr_title"
    const val ADMIN_USERS_QR_DESC = "admin_users_qr_desc"
    const val ADMIN_USERS_QR_SERVER_FMT = "admin_users_qr_server_fmt"
    const val ADMIN_USERS_QR_USERNAME_FMT = "admin_users_qr_username_fmt"
    const val ADMIN_USERS_QR_CODE_FMT = "admin_users_qr_code_fmt"
    const val ADMIN_USERS_QR_EXPIRES_FMT = "admin_users_qr_expires_fmt"
    const val ADMIN_USERS_QR_WARNING = "admin_users_qr_warning"
    const val BOOK_BROWSE_SHARED_REFRESH_CD = "book_browse_shared_refresh_cd"
    const val BROWSE_TOPBAR_TITLE = "browse_topbar_title"
    const val BROWSE_HIDE_SEARCH_CD = "browse_hide_search_cd"
    const val BROWSE_SHOW_SEARCH_CD = "browse_show_search_cd"
    const val BROWSE_SIGN_IN_ACTION = "browse_sign_in_action"
    const val BROWSE_SIGNED_OUT_TITLE = "browse_signed_out_title"
    const val BROWSE_SIGNED_OUT_MESSAGE = "browse_signed_out_message"
    const val BROWSE_CONNECTION_PROBLEM_TITLE = "browse_connection_problem_title"
    const val BROWSE_NO_BOOKS_TITLE = "browse_no_books_title"
    const val BROWSE_BACKEND_UNSUPPORTED = "browse_backend_unsupported"
    const val BROWSE_CONNECT_SOURCE_TITLE = "browse_connect_source_title"
    const val BROWSE_CONNECT_SOURCE_MESSAGE = "browse_connect_source_message"
    const val BROWSE_CONNECT_SOURCE_ACTION = "browse_connect_source_action"
    const val BROWSE_SORT_BY_AUTHOR = "browse_sort_by_author"
    const val BROWSE_SORT_NAME_ASC = "browse_sort_name_asc"
    const val BROWSE_SORT_NAME_DESC = "browse_sort_name_desc"
    const val BROWSE_SORT_MOST_BOOKS = "browse_sort_most_books"
    const val BROWSE_SORT_FEWEST_BOOKS = "browse_sort_fewest_books"
    const val BROWSE_SORT_SERIES_ORDER = "browse_sort_series_order"
    const val BROWSE_SORT_TITLE_ASC = "browse_sort_title_asc"
    const val BROWSE_SORT_TITLE_DESC = "browse_sort_title_desc"
    const val BROWSE_SORT_NEWEST_FIRST = "browse_sort_newest_first"
    const val BROWSE_SORT_OLDEST_FIRST = "browse_sort_oldest_first"
    const val BROWSE_SORT_RECENTLY_ADDED = "browse_sort_recently_added"
    const val BROWSE_SORT_RANDOM = "browse_sort_random"
    const val BROWSE_SORT_SERIES_LENGTH = "browse_sort_series_length"
    const val BROWSE_REFRESH_SHELF_FAILED = "browse_refresh_shelf_failed"
    const val BROWSE_NO_BOOKS_MESSAGE = "browse_no_books_message"
    const val BROWSE_THIRD_PARTY_LIBRARIES = "browse_third_party_libraries"
    const val BOOK_LIST_SEARCH_HINT = "book_list_search_hint"
    const val BOOK_LIST_BOOK_COUNT = "book_list_book_count"
    const val BOOK_LIST_REMOVE_FAVORITE_CD = "book_list_remove_favorite_cd"
    const val BOOK_LIST_ADD_FAVORITE_CD = "book_list_add_favorite_cd"
    const val BOOK_LIST_ADD_ALL_TO_QUEUE = "book_list_add_all_to_queue"
    const val BOOK_LIST_ADDING_TO_QUEUE = "book_list_adding_to_queue"
    const val BOOK_LIST_NO_BOOKS_FOUND = "book_list_no_books_found"
    const val BOOK_LIST_NO_BOOKS_IN_SERIES = "book_list_no_books_in_series"
    const val BOOK_LIST_NO_PLAYLISTS = "book_list_no_playlists"
    const val BOOK_LIST_ADD_TO_PLAYLIST_FAILED = "book_list_add_to_playlist_failed"
    const val LISTENING_CALENDAR_TITLE = "listening_calendar_title"
    const val LISTENING_STREAK_CURRENT_TITLE = "listening_streak_current_title"
    const val LISTENING_STREAK_LONGEST_TITLE = "listening_streak_longest_title"
    const val LISTENING_STREAK_ALL_TITLE = "listening_streak_all_title"
    const val LISTENING_CALENDAR_BACK_CD = "listening_calendar_back_cd"
    const val LISTENING_CALENDAR_HOURS_LISTENED = "listening_calendar_hours_listened"
    const val STATS_VIEW_LISTENING_CALENDAR = "stats_view_listening_calendar"
    const val STATS_TITLE = "stats_title"
    const val STATS_OPTIONS_CD = "stats_options_cd"
    const val STATS_CONNECT_SERVER_TITLE = "stats_connect_server_title"
    const val STATS_CONNECT_SERVER_MESSAGE = "stats_connect_server_message"
    const val STATS_OPEN_SETTINGS = "stats_open_settings"
    const val STATS_OVERVIEW_TITLE = "stats_overview_title"
    const val STATS_EXPLORE_TITLE = "stats_explore_title"
    const val STATS_TIMELINE_TITLE = "stats_timeline_title"
    const val STATS_TIMELINE_SUBTITLE = "stats_timeline_subtitle"
    const val STATS_DAILY_LISTENING_TITLE = "stats_daily_listening_title"
    const val STATS_BOOKS_IN_PROGRESS_TITLE = "stats_books_in_progress_title"
    const val STATS_RECENT_ACTIVITY_TITLE = "stats_recent_activity_title"
    const val STATS_NO_RECENT_ACTIVITY = "stats_no_recent_activity"
    const val STATS_NO_LISTENING_DATA = "stats_no_listening_data"
    const val STATS_MORE_BOOKS = "stats_more_books"
    const val STATS_LISTENING_DAYS = "stats_listening_days"
    const val STATS_NO_LISTENING_DAYS = "stats_no_listening_days"
    const val STATS_MARK_FINISHED = "stats_mark_finished"
    const val STATS_MARK_UNSTARTED = "stats_mark_unstarted"
    const val STATS_VIEW_DETAILS = "stats_view_details"
    const val STATS_RESUME_SESSION_TITLE = "stats_resume_session_title"
    const val STATS_RESUME_SESSION_MESSAGE = "stats_resume_session_message"
    const val STATS_RESUME_SESSION_CONFIRM = "stats_resume_session_confirm"
    const val ACTIVITY_HISTORY_TITLE = "activity_history_title"
    const val STATS_VIEW_ALL_ACTIVITY = "stats_view_all_activity"
    const val TIMELINE_TITLE = "timeline_title"
    const val GOALS_TITLE = "goals_title"
    const val GOALS_BACK_CD = "goals_back_cd"
    const val GOALS_CREATE_CD = "goals_create_cd"
    const val GOALS_RETRY = "goals_retry"
    const val GOALS_ERROR_UNKNOWN = "goals_error_unknown"
    const val GOALS_OFFLINE_BANNER = "goals_offline_banner"
    const val GOALS_EMPTY_TITLE = "goals_empty_title"
    const val GOALS_EMPTY_SUBTITLE = "goals_empty_subtitle"
    const val GOALS_SECTION_LISTENING = "goals_section_listening"
    const val GOALS_SECTION_DEADLINES = "goals_section_deadlines"
    const val GOALS_SECTION_HISTORY = "goals_section_history"
    const val GOALS_DELETE_CD = "goals_delete_cd"
    const val GOALS_EDIT_CD = "goals_edit_cd"
    const val GOALS_CREATE_DIALOG_TITLE = "goals_create_dialog_title"
    const val GOALS_EDIT_DIALOG_TITLE = "goals_edit_dialog_title"
    const val GOALS_FIELD_PERIOD_LABEL = "goals_field_period_label"
    const val GOALS_FIELD_METRIC_LABEL = "goals_field_metric_label"
    const val GOALS_FIELD_GENRE_LABEL = "goals_field_genre_label"
    const val GOALS_FIELD_GENRE_OPTIONAL_LABEL = "goals_field_genre_optional_label"
    const val GOALS_FIELD_SERIES_LABEL = "goals_field_series_label"
    const val GOALS_FIELD_AUTHOR_LABEL = "goals_field_author_label"
    const val GOALS_FIELD_BOOK_LABEL = "goals_field_book_label"
    const val GOALS_FIELD_TARGET_HOURS_LABEL = "goals_field_target_hours_label"
    const val GOALS_FIELD_TARGET_BOOKS_LABEL = "goals_field_target_books_label"
    const val GOALS_FIELD_START_DATE_LABEL = "goals_field_start_date_label"
    const val GOALS_FIELD_END_DATE_LABEL = "goals_field_end_date_label"
    const val GOALS_DIALOG_CREATE_BUTTON = "goals_dialog_create_button"
    const val GOALS_DIALOG_SAVE_BUTTON = "goals_dialog_save_button"
    const val GOALS_DIALOG_CANCEL_BUTTON = "goals_dialog_cancel_button"
    /**
     * Periods have two separate sets of keys: GOALS_PERIOD_* here and GOALS_PERIOD_LABEL_* below.
     * Their values differ, so the two sets resolve to different entries, and editing the text
     * behind one leaves the other unchanged. The label set also has an ONGOING key with no
     * counterpart in this set.
     */
    const val GOALS_PERIOD_DAY = "goals_period_day"
    const val GOALS_PERIOD_WEEK = "goals_period_week"
    const val GOALS_PERIOD_MONTH = "goals_period_month"
    const val GOALS_PERIOD_YEAR = "goals_period_year"
    const val GOALS_PERIOD_CUSTOM = "goals_period_custom"
    const val GOALS_PERIOD_LABEL_DAY = "goals_period_label_day"
    const val GOALS_PERIOD_LABEL_WEEK = "goals_period_label_week"
    const val GOALS_PERIOD_LABEL_MONTH = "goals_period_label_month"
    const val GOALS_PERIOD_LABEL_YEAR = "goals_period_label_year"
    const val GOALS_PERIOD_LABEL_CUSTOM = "goals_period_label_custom"
    /**
     * Metrics follow the same split as periods, with GOALS_METRIC_* here and GOALS_METRIC_LABEL_*
     * from the next run onward, each with its own key. The label set is not a strict mirror: it
     * has PLAYLIST and UNKNOWN_GENRE, and it has no FICTION-style entry for every key above.
     */
    const val GOALS_METRIC_TOTAL_HOURS = "goals_metric_total_hours"
    const val GOALS_METRIC_FICTION = "goals_metric_fiction"
    const val GOALS_METRIC_NONFICTION = "goals_metric_nonfiction"
    const val GOALS_METRIC_BOOKS_FINISHED = "goals_metric_books_finished"
    const val GOALS_METRIC_GENRE = "goals_metric_genre"
    const val GOALS_METRIC_SERIES = "goals_metric_series"
    const val GOALS_METRIC_AUTHOR = "goals_metric_author"
    const val GOALS_METRIC_BOOK = "goals_metric_book"
    const val GOALS_METRIC_BOOK_COMPLETION = "goals_metric_book_completion"
    const val GOALS_METRIC_PLAYLIST_COMPLETION = "goals_metric_playlist_completion"
    const val GOALS_METRIC_PLAYLIST_BOOKS_FINISHED = "goals_metric_playlist_books_finished"
    /**
     * A metric shown with a label needs its key added in this run as well as above. A key that
     * exists only in the first set has no LABEL entry to read.
     */
    const val GOALS_METRIC_LABEL_TOTAL_HOURS = "goals_metric_label_total_hours"
    const val GOALS_METRIC_LABEL_FICTION = "goals_metric_label_fiction"
    const val GOALS_METRIC_LABEL_NONFICTION = "goals_metric_label_nonfiction"
    const val GOALS_METRIC_LABEL_BOOKS_FINISHED = "goals_metric_label_books_finished"
    const val GOALS_METRIC_LABEL_GENRE = "goals_metric_label_genre"
    const val GOALS_METRIC_LABEL_PLAYLIST = "goals_metric_label_playlist"
    const val GOALS_METRIC_LABEL_SERIES = "goals_metric_label_series"
    const val GOALS_METRIC_LABEL_AUTHOR = "goals_metric_label_author"
    const val GOALS_METRIC_LABEL_BOOK = "goals_metric_label_book"
    const val GOALS_METRIC_LABEL_BOOK_COMPLETION = "goals_metric_label_book_completion"
    const val GOALS_METRIC_LABEL_PLAYLIST_COMPLETION = "goals_metric_label_playlist_completion"
    const val GOALS_METRIC_LABEL_PLAYLIST_BOOKS_FINISHED = "goals_metric_label_playlist_books_finished"
    const val GOALS_METRIC_LABEL_UNKNOWN_GENRE = "goals_metric_label_unknown_genre"
    const val GOALS_FIELD_PLAYLIST_LABEL = "goals_field_playlist_label"
    const val GOALS_SELECT_PLAYLIST_HINT = "goals_select_playlist_hint"
    const val GOALS_PERIOD_LABEL_ONGOING = "goals_period_label_ongoing"
    const val GOALS_FIELD_REMAINING_DURATION_LABEL = "goals_field_remaining_duration_label"
    const val GOALS_FIELD_HOURS_PER_DAY_LABEL = "goals_field_hours_per_day_label"
    const val GOALS_SELECT_BOOK_HINT = "goals_select_book_hint"
    const val GOALS_PROGRESS_LEGEND = "goals_progress_legend"
    const val GOALS_ELAPSED_LEGEND = "goals_elapsed_legend"
    /**
     * The deadline keys share the GOALS_DEADLINE_ prefix. Any new deadline field should keep it,
     * so its key stays grouped with these when the entries are sorted by name.
     */
    const val GOALS_DEADLINE_UNKNOWN_BOOK = "goals_deadline_unknown_book"
    const val GOALS_DEADLINE_TARGET_DATE_LABEL = "goals_deadline_target_date_label"
    const val GOALS_DEADLINE_STATUS_LABEL = "goals_deadline_status_label"
    const val GOALS_DEADLINE_PROGRESS_LABEL = "goals_deadline_progress_label"
    const val GOALS_DEADLINE_STARTED_LABEL = "goals_deadline_started_label"
    const val GOALS_BREAKDOWN_TITLE = "goals_breakdown_title"
    const val GOALS_BREAKDOWN_PERIOD_LABEL = "goals_breakdown_period_label"
}
