package com.draroren.librarian.resources

/**
 * Each constant holds a lookup key, not display text. Every value here is the constant's own name
 * in lowercase, for example BROWSE_LOAD_MORE holds "browse_load_more". Keep that rule when adding
 * entries so a key can be found from either spelling.
 */
object Strings {
    // Browse
    const val BROWSE_SEARCH_BOOKS_HINT = "browse_search_books_hint"
    /**
     * Values must stay unique across the whole object, not only within a section. Two constants
     * holding the same string cannot be told apart by value.
     */
    const val BROWSE_LOAD_MORE = "browse_load_more"
    const val BROWSE_NO_BOOKS_FOR_QUERY_FMT = "browse_no_books_for_query_fmt"
    const val BROWSE_NO_BOOKS_IN_LIBRARY = "browse_no_books_in_library"
    const val BROWSE_SEARCH_AUTHORS_HINT = "browse_search_authors_hint"
    const val BROWSE_NO_MORE_AUTHORS = "browse_no_more_authors"
    const val BROWSE_SHOW_ALL_AUTHORS_CD = "browse_show_all_authors_cd"
    const val BROWSE_SHOW_ALL_SERIES_CD = "browse_show_all_series_cd"
    const val BROWSE_SHOW_FAVORITES_CD = "browse_show_favorites_cd"
    const val BROWSE_SERIES_TITLE = "browse_series_title"
    const val BROWSE_SEARCH_SERIES_HINT = "browse_search_series_hint"
    const val BROWSE_NO_MORE_SERIES = "browse_no_more_series"
    const val BROWSE_SERIES_DIALOG_TITLE = "browse_series_dialog_title"
    const val BROWSE_ADDING_SERIES_TO_QUEUE_FMT = "browse_adding_series_to_queue_fmt"
    const val BROWSE_SEARCH_AUTHORS_IN_GENRE_HINT_FMT = "browse_search_authors_in_genre_hint_fmt"
    const val BROWSE_AUTHORS_IN_GENRE_FMT = "browse_authors_in_genre_fmt"
    const val BROWSE_NO_AUTHORS_FOUND = "browse_no_authors_found"
    const val BROWSE_NO_AUTHORS_IN_GENRE_FMT = "browse_no_authors_in_genre_fmt"
    const val BROWSE_NO_BOOKS_IN_GENRE = "browse_no_books_in_genre"
    const val BROWSE_NO_SERIES_IN_GENRE = "browse_no_series_in_genre"
    const val BROWSE_NO_GENRES_AVAILABLE = "browse_no_genres_available"
    const val BROWSE_GENRES_LOAD_ERROR = "browse_genres_load_error"
    const val BROWSE_NO_FAVORITES = "browse_no_favorites"

    // Book Details
    const val BOOK_DETAILS_BY_AUTHOR_FMT = "book_details_by_author_fmt"
    const val BOOK_DETAILS_NARRATED_BY_FMT = "book_details_narrated_by_fmt"
    const val BOOK_DETAILS_RECOMMENDED_BY = "book_details_recommended_by"
    const val BOOK_DETAILS_GENRES = "book_details_genres"
    const val BOOK_DETAILS_DETAILS = "book_details_details"
    const val BOOK_DETAILS_DESCRIPTION = "book_details_description"
    const val BOOK_DETAILS_AUDIO_FILES = "book_details_audio_files"
    const val BOOK_DETAILS_OTHER_FILES = "book_details_other_files"
    const val BOOK_DETAILS_CHAPTERS = "book_details_chapters"
    const val BOOK_DETAILS_LONG_PRESS_DRAG_REORDER = "book_details_long_press_drag_reorder"
    const val BOOK_DETAILS_DURATION_LABEL = "book_details_duration_label"
    const val BOOK_DETAILS_PUBLISHED_LABEL = "book_details_published_label"
    const val BOOK_DETAILS_SIZE_LABEL = "book_details_size_label"
    const val BOOK_DETAILS_RATING_LABEL = "book_details_rating_label"
    const val BOOK_DETAILS_RATING_FMT = "book_details_rating_fmt"
    const val BOOK_DETAILS_TIME_LEFT_FMT = "book_details_time_left_fmt"
    const val BOOK_DETAILS_VIEW = "book_details_view"
    const val BOOK_DETAILS_OPEN_WITH = "book_details_open_with"
    const val BOOK_DETAILS_LINK_AS_NOTE = "book_details_link_as_note"
    const val BOOK_DETAILS_LINKED_AS_NOTE_FMT = "book_details_linked_as_note_fmt"

    // File viewer / zoomable image
    const val FILE_VIEWER_OPEN_EXTERNALLY = "file_viewer_open_externally"
    const val FILE_VIEWER_LOAD_ERROR = "file_viewer_load_error"
    const val FILE_VIEWER_PAGE_OF_FMT = "file_viewer_page_of_fmt"
    const val FILE_VIEWER_ZOOM_OUT = "file_viewer_zoom_out"
    const val FILE_VIEWER_ZOOM_IN = "file_viewer_zoom_in"
    const val FILE_VIEWER_CHAPTERS = "file_viewer_chapters"
    const val FILE_VIEWER_NEAR_AUDIO = "file_viewer_near_audio"
    const val FILE_VIEWER_GO_TO_PAGE = "file_viewer_go_to_page"
    const val FILE_VIEWER_PREVIOUS_PAGE = "file_viewer_previous_page"
    const val FILE_VIEWER_NEXT_PAGE = "file_viewer_next_page"
    /**
     * This entry sits in the file viewer group but keeps its own player_ prefix. The key follows
     * the constant name, not the comment heading above it.
     */
    const val PLAYER_GALLERY_INDEX_FMT = "player_gallery_index_fmt"
    const val BOOK_DETAILS_IMAGES = "book_details_images"
    const val BOOK_DETAILS_IMAGE_COUNT_FMT = "book_details_image_count_fmt"
    const val ZOOMABLE_IMAGE_PREV_CD = "zoomable_image_prev_cd"
    const val ZOOMABLE_IMAGE_NEXT_CD = "zoomable_image_next_cd"

    // Notes - link a file
    const val NOTES_LINK_FILE_CD = "notes_link_file_cd"
    const val NOTES_LINK_FILE_DIALOG_TITLE = "notes_link_file_dialog_title"
    const val NOTES_LINK_FILE_DIALOG_EMPTY = "notes_link_file_dialog_empty"

    // Book Details
    const val BOOK_DETAILS_CHAPTER_FALLBACK_FMT = "book_details_chapter_fallback_fmt"
    const val BOOK_DETAILS_ONLY_MATCHED_PLAYLISTS = "book_details_only_matched_playlists"
    const val BOOK_DETAILS_ADDED_TO_PLAYLIST_FMT = "book_details_added_to_playlist_fmt"
    const val BOOK_DETAILS_FIX_MATCH_CD = "book_details_fix_match_cd"
    const val BOOK_DETAILS_UNKNOWN_AUTHOR = "book_details_unknown_author"
    const val BOOK_DETAILS_SERIES_BOOK_FMT = "book_details_series_book_fmt"
    const val BOOK_DETAILS_FILE_INDEX_SIZE_FMT = "book_details_file_index_size_fmt"
    const val BOOK_DETAILS_SHOW_FEWER = "book_details_show_fewer"
    const val BOOK_DETAILS_SHOW_ALL_CHAPTERS_FMT = "book_details_show_all_chapters_fmt"

    // Metadata enrichment
    const val ENRICH_METADATA_TITLE = "enrich_metadata_title"
    const val ENRICH_NO_RESULTS_FMT = "enrich_no_results_fmt"

    // Messages
    const val MESSAGES_TITLE = "messages_title"
    const val MESSAGES_UNREAD_FMT = "messages_unread_fmt"
    const val MESSAGES_SHOW_ALL_CD = "messages_show_all_cd"
    const val MESSAGES_SHOW_UNREAD_ONLY_CD = "messages_show_unread_only_cd"
    const val MESSAGES_COMPOSE_CD = "messages_compose_cd"
    const val MESSAGES_ERROR_FALLBACK = "messages_error_fallback"
    const val MESSAGES_NO_UNREAD = "messages_no_unread"
    const val MESSAGES_NO_MESSAGES = "messages_no_messages"
    const val MESSAGES_MENU_WITH_COUNT = "messages_menu_with_count"
    const val MESSAGES_MENU = "messages_menu"

    // History
    const val HISTORY_TITLE = "history_title"
    const val HISTORY_TAB_RECEIVED = "history_tab_received"
    const val HISTORY_TAB_SENT = "history_tab_sent"
    const val HISTORY_EMPTY_RECEIVED = "history_empty_received"
    const val HISTORY_EMPTY_SENT = "history_empty_sent"
    const val HISTORY_RECOMMENDED_FMT = "history_recommended_fmt"
    const val HISTORY_YOU_RECOMMENDED_FMT = "history_you_recommended_fmt"
    const val HISTORY_FROM_FMT = "history_from_fmt"
    const val HISTORY_TO_FMT = "history_to_fmt"
    const val HISTORY_REACTION_FMT = "history_reaction_fmt"
    const val HISTORY_REPLY_FMT = "history_reply_fmt"
    const val HISTORY_REFRESH_FAILED = "history_refresh_failed"

    /**
     * These entries sit under the History heading but carry messages_ and compose_message_
     * prefixes. Their values still follow the lowercase-name rule, so moving them to another group
     * changes nothing about the keys.
     */
    const val MESSAGES_NOTIFY_TITLE_FMT = "messages_notify_title_fmt"
    const val COMPOSE_MESSAGE_CHOOSE_RECIPIENT = "compose_message_choose_recipient"
    const val COMPOSE_MESSAGE_NO_PEOPLE = "compose_message_no_people"
    const val COMPOSE_MESSAGE_SENT = "compose_message_sent"
    const val MESSAGES_REFRESH_FAILED = "messages_refresh_failed"

    // Compose Message
    const val COMPOSE_MESSAGE_TITLE = "compose_message_title"
    const val COMPOSE_MESSAGE_TO_LABEL = "compose_message_to_label"
    const val COMPOSE_MESSAGE_SUBJECT_OPTIONAL = "compose_message_subject_optional"
    const val COMPOSE_MESSAGE_BODY_LABEL = "compose_message_body_label"
    const val COMPOSE_MESSAGE_CHAR_COUNT_FMT = "compose_message_char_count_fmt"
    const val COMPOSE_MESSAGE_SENDING = "compose_message_sending"
    const val COMPOSE_MESSAGE_SEND = "compose_message_send"

    // Message Detail
    const val MESSAGE_DETAIL_TITLE = "message_detail_title"
    const val MESSAGE_DETAIL_REPLY_CD = "message_detail_reply_cd"
    const val MESSAGE_DETAIL_FROM_LABEL = "message_detail_from_label"
    const val MESSAGE_DETAIL_SENT_LABEL = "message_detail_sent_label"
    const val MESSAGE_DETAIL_READ_FMT = "message_detail_read_fmt"
    const val MESSAGE_DETAIL_AT_USERNAME_FMT = "message_detail_at_username_fmt"
    const val MESSAGE_DETAIL_REPLY_FALLBACK_SUBJECT = "message_detail_reply_fallback_subject"
    const val MESSAGE_DETAIL_REPLY_SUBJECT_FMT = "message_detail_reply_subject_fmt"

    // Drive Mode
    const val DRIVE_MODE_TIME_LEFT_FMT = "drive_mode_time_left_fmt"
    /**
     * The 30 is part of the key text only. Nothing in this object ties it to a number of seconds,
     * so changing a skip length elsewhere leaves this key as it is.
     */
    const val DRIVE_MODE_SKIP_BACK_30_CD = "drive_mode_skip_back_30_cd"
    const val DRIVE_MODE_SKIP_FORWARD_30_CD = "drive_mode_skip_forward_30_cd"
    const val DRIVE_MODE_VOICE_COMMANDS_CD = "drive_mode_voice_commands_cd"
    const val DRIVE_MODE_VOICE = "drive_mode_voice"
    const val DRIVE_MODE_SPEED_FMT = "drive_mode_speed_fmt"
    const val DRIVE_MODE_EXIT = "drive_mode_exit"
    const val DRIVE_MODE_HOLD_TO_UNLOCK = "drive_mode_hold_to_unlock"
    const val DRIVE_MODE_HOLD_TO_UNLOCK_CONTROLS_CD = "drive_mode_hold_to_unlock_controls_cd"
    const val DRIVE_MODE_LOCK_CONTROLS_CD = "drive_mode_lock_controls_cd"
    /**
     * Like every entry here, this is only a name string. Any numbers shown with it have to come
     * from the caller.
     */
    const val DRIVE_MODE_HOLD_SECONDS_FMT = "drive_mode_hold_seconds_fmt"
    const val DRIVE_MODE_LOCKED = "drive_mode_locked"
    const val DRIVE_MODE_LOCK = "drive_mode_lock"

    // Service Log
    const val SERVICE_LOG_TITLE = "service_log_title"
    const val SERVICE_LOG_REFRESH_CD = "service_log_refresh_cd"
    const val SERVICE_LOG_SHARE_TITLE = "service_log_share_title"
    const val SERVICE_LOG_SHARE_CD = "service_log_share_cd"
    const val SERVICE_LOG_CLEAR_CD = "service_log_clear_cd"
    const val SERVICE_LOG_LOADING = "service_log_loading"
    const val SERVICE_LOG_NO_LOGS = "service_log_no_logs"
    const val SERVICE_LOG_COPY = "service_log_copy"
    const val SERVICE_LOG_LOGCAT = "service_log_logcat"

    // Pending Contributions
    const val PENDING_CONTRIBUTIONS_TITLE = "pending_contributions_title"
    const val PENDING_CONTRIBUTIONS_CLEAR_REVIEWED = "pending_contributions_clear_reviewed"
    const val PENDING_CONTRIBUTIONS_EMPTY_TITLE = "pending_contributions_empty_title"
    const val PENDING_CONTRIBUTIONS_EMPTY_SUBTITLE = "pending_contributions_empty_subtitle"
    const val PENDING_CONTRIBUTIONS_EDITOR_NOTE_FMT = "pending_contributions_editor_note_fmt"
    const val PENDING_CONTRIBUTIONS_RETRACT = "pending_contributions_retract"
    const val PENDING_CONTRIBUTIONS_DISMISS = "pending_contributions_dismiss"
    const val PENDING_CONTRIBUTIONS_NONE_VALUE = "pending_contributions_none_value"

    // Match Conflict / Review Match
    const val MATCH_CONFLICT_REVIEW_MATCH = "match_conflict_review_match"
    const val MATCH_CONFLICT_NO_CONFLICTS = "match_conflict_no_conflicts"
    const val MATCH_CONFLICT_SELECT_VALUES = "match_conflict_select_values"
    const val MATCH_CONFLICT_APPLY = "match_conflict_apply"
    const val MATCH_CONFLICT_CANCEL = "match_conflict_cancel"
    const val MATCH_CONFLICT_UNKNOWN_TITLE = "match_conflict_unknown_title"
    /**
     * The key text contains "percent" but holds no number. Any value shown with it has to be
     * supplied where the key is used.
     */
    const val MATCH_CONFLICT_MATCH_PERCENT_FMT = "match_conflict_match_percent_fmt"
    const val MATCH_CONFLICT_SERVER = "match_conflict_server"
    const val MATCH_CONFLICT_LOCAL = "match_conflict_local"

    // My Skins
    const val MY_SKINS_BY_AUTHOR_FMT = "my_skins_by_author_fmt"
    const val MY_SKINS_VERSION_FMT = "my_skins_version_fmt"
    const val MY_SKINS_FORK_COUNT_FMT = "my_skins_fork_count_fmt"

    // Request Tracker
    const val REQUEST_TRACKER_TITLE = "request_tracker_title"
    const val REQUEST_TRACKER_BACK_CD = "request_tracker_back_cd"
    const val REQUEST_TRACKER_FILTER_CD = "request_tracker_filter_cd"
    const val REQUEST_TRACKER_CLEAR_CD = "request_tracker_clear_cd"
    const val REQUEST_TRACKER_FILTER_LABEL = "request_tracker_filter_label"
    const val REQUEST_TRACKER_CLEAR_FILTER_CD = "request_tracker_clear_filter_cd"
    const val REQUEST_TRACKER_EMPTY = "request_tracker_empty"
    const val REQUEST_TRACKER_EMPTY_FILTERED = "request_tracker_empty_filtered"
    const val REQUEST_TRACKER_STATUS_FMT = "request_tracker_status_fmt"
    const val REQUEST_TRACKER_ERROR = "request_tracker_error"

    // Cover Browser
    const val COVER_BROWSER_TITLE = "cover_browser_title"
    const val COVER_BROWSER_CLOSE_CD = "cover_browser_close_cd"
    const val COVER_BROWSER_PAGE_BACK_CD = "cover_browser_page_back_cd"
    const val COVER_BROWSER_PAGE_FORWARD_CD = "cover_browser_page_forward_cd"
    const val COVER_BROWSER_USE_THIS_IMAGE = "cover_browser_use_this_image"
    const val COVER_BROWSER_USE_THIS_IMAGE_TITLE = "cover_browser_use_this_image_title"
    const val COVER_BROWSER_SAVE_AS_COVER = "cover_browser_save_as_cover"
    const val COVER_BROWSER_CANCEL = "cover_browser_cancel"
    const val COVER_BROWSER_NO_SUITABLE_IMAGE = "cover_browser_no_suitable_image"
    const val COVER_BROWSER_DOWNLOAD_FAILED = "cover_browser_download_failed"
    const val COVER_BROWSER_BOOK_NOT_FOUND = "cover_browser_book_not_found"

    // Palette dialog
    const val PALETTE_DIALOG_TITLE = "palette_dialog_title"
    const val PALETTE_CLOSE_CD = "palette_close_cd"
    const val PALETTE_EMPTY_TITLE = "palette_empty_title"
    const val PALETTE_EMPTY_SUBTITLE = "palette_empty_subtitle"
    const val PALETTE_AUTO_GENERATE_CD = "palette_auto_generate_cd"
    const val PALETTE_SAMPLE_TEXT = "palette_sample_text"

    // Library empty state
    const val LIBRARY_EMPTY_PATH_NOT_SET = "library_empty_path_not_set"
    const val LIBRARY_EMPTY_SET_PATH_IN_SETTINGS = "library_empty_set_path_in_settings"
    const val LIBRARY_EMPTY_GO_TO_SETTINGS = "library_empty_go_to_settings"
    const val LIBRARY_EMPTY_NO_BOOKS_LOCAL = "library_empty_no_books_local"
    const val LIBRARY_EMPTY_NO_BOOKS_FOUND = "library_empty_no_books_found"
    const val LIBRARY_EMPTY_DOWNLOAD_FROM = "library_empty_download_from"
    const val LIBRARY_EMPTY_BROWSE_CD = "library_empty_browse_cd"
    const val LIBRARY_EMPTY_TO_ADD_THEM = "library_empty_to_add_them"

}
