package com.draroren.librarian.resources

/**
 * String resource keys.
 *
 * UI code refers to strings by these keys; the localized text for each key
 * is looked up elsewhere.
 */
object Strings {
    // App
    const val APP_NAME = "app_name"

    // Common actions
    const val BACK = "back"
    /**
     * Each value is its constant's name in lower case, so a key can be traced to its constant by
     * plain text search. A new key should keep that pattern and must not reuse a value already
     * here, or two constants would resolve to the same text. Being const val, the value is copied
     * into every caller when compiled, so renaming a value changes the key at every use site and
     * the lookup table must carry the new key.
     */
    const val CANCEL = "cancel"
    /**
     * DELETE, DELETE_DIALOG_DELETE and MY_SKINS_DELETE are distinct keys, so editing the text of
     * one leaves the others unchanged.
     */
    const val DELETE = "delete"
    const val SAVE = "save"
    const val DISMISS = "dismiss"
    const val ADD = "add"
    const val OK = "ok"
    const val RETRY = "retry"
    const val REFRESH = "refresh"
    const val LOADING = "loading"
    const val ERROR = "error"
    const val STOP = "stop"
    const val SEND = "send"
    const val SUCCESS = "success"
    const val NOTES = "notes"
    const val EDIT = "edit"
    const val TAGS = "tags"
    const val SEARCH = "search"
    const val DOWNLOAD = "download"
    /**
     * The keys ending in "_cd" are grouped under common actions but are looked up like any other
     * key; the section comments only group constants and play no part in lookup.
     */
    const val NAVIGATE_CD = "navigate_cd"
    const val DOWNLOAD_CD = "download_cd"
    const val RESUME_DOWNLOAD_CD = "resume_download_cd"
    const val DOWNLOADED_CD = "downloaded_cd"
    const val RETRY_DOWNLOAD_CD = "retry_download_cd"
    const val DOWNLOAD_AGAIN_CD = "download_again_cd"
    const val AUTHOR_CD = "author_cd"
    const val DURATION_CD = "duration_cd"
    const val COVER_FOR_BOOK_CD = "cover_for_book_cd"
    const val BOOKS_CD = "books_cd"
    const val AUTHOR_BOOKS_IN_GENRE = "author_books_in_genre"
    const val AUTHOR_TOTAL = "author_total"

    // Errors
    const val ERROR_CONNECTION_TITLE = "error_connection_title"
    const val ERROR_CONNECTION_MESSAGE = "error_connection_message"
    const val ERROR_SIGN_IN_REQUIRED_TITLE = "error_sign_in_required_title"
    const val ERROR_SIGN_IN_REQUIRED_MESSAGE = "error_sign_in_required_message"
    const val ERROR_ACCESS_DENIED_TITLE = "error_access_denied_title"
    const val ERROR_ACCESS_DENIED_MESSAGE = "error_access_denied_message"
    const val ERROR_SERVER_TITLE = "error_server_title"
    const val ERROR_SERVER_MESSAGE = "error_server_message"
    const val ERROR_NOT_FOUND_TITLE = "error_not_found_title"
    const val ERROR_NOT_FOUND_MESSAGE = "error_not_found_message"
    const val ERROR_GENERIC_TITLE = "error_generic_title"
    const val ERROR_GENERIC_MESSAGE = "error_generic_message"
    /**
     * From here to the end of this section, each error has only a _MESSAGE key, with no matching
     * _TITLE key in this object.
     */
    const val ERROR_TIMEOUT_MESSAGE = "error_timeout_message"
    const val ERROR_INVALID_CREDENTIALS_MESSAGE = "error_invalid_credentials_message"
    const val ERROR_RATE_LIMITED_MESSAGE = "error_rate_limited_message"
    const val ERROR_INVALID_INPUT_MESSAGE = "error_invalid_input_message"
    const val ERROR_CONFLICT_MESSAGE = "error_conflict_message"
    const val ERROR_STORAGE_FULL_MESSAGE = "error_storage_full_message"
    const val ERROR_STORAGE_PERMISSION_MESSAGE = "error_storage_permission_message"
    const val ERROR_INTEGRITY_MESSAGE = "error_integrity_message"
    const val ERROR_TRANSFER_INTERRUPTED_MESSAGE = "error_transfer_interrupted_message"
    const val ERROR_NO_AUDIO_FILES_MESSAGE = "error_no_audio_files_message"
    const val ERROR_PENDING_APPROVAL_MESSAGE = "error_pending_approval_message"

    // Book tags
    const val BOOK_TAG_PLACEHOLDER = "book_tag_placeholder"
    const val BOOK_TAG_ADD_LABEL = "book_tag_add_label"
    const val BOOK_TAG_SCOPE_SYSTEM = "book_tag_scope_system"
    const val BOOK_TAG_SCOPE_GROUP = "book_tag_scope_group"
    const val BOOK_TAG_SCOPE_USER = "book_tag_scope_user"
    const val BOOK_TAG_GROUP_LABEL = "book_tag_group_label"
    const val BOOK_TAG_POPULAR_LABEL = "book_tag_popular_label"

    // Exit confirmation
    const val EXIT_CONFIRM_TITLE = "exit_confirm_title"
    const val EXIT_CONFIRM_MESSAGE = "exit_confirm_message"
    const val EXIT_CONFIRM_EXIT = "exit_confirm_exit"

    // Connect link confirmation
    const val CONNECT_LINK_CONFIRM_TITLE = "connect_link_confirm_title"
    const val CONNECT_LINK_CONFIRM_MESSAGE = "connect_link_confirm_message"
    const val CONNECT_LINK_CONFIRM_MESSAGE_WITH_CREDENTIALS = "connect_link_confirm_message_with_credentials"
    const val CONNECT_LINK_CONFIRM_APPLY = "connect_link_confirm_apply"

    // Sharing
    const val BACKEND_DETAIL_SHARE_QR_WARNING = "backend_detail_share_qr_warning"
    const val BOOK_SHARE_WRONG_SERVER_TITLE = "book_share_wrong_server_title"
    const val BOOK_SHARE_WRONG_SERVER_MESSAGE = "book_share_wrong_server_message"

    // Book details
    const val BOOK_DETAILS_SHARE_QR_TAB = "book_details_share_qr_tab"
    const val BOOK_DETAILS_RECOMMEND_TAB = "book_details_recommend_tab"
    const val BOOK_DETAILS_SHARE_QR_HINT = "book_details_share_qr_hint"
    const val BOOK_DETAILS_COPY_LINK = "book_details_copy_link"
    const val BOOK_DETAILS_LINK_COPIED = "book_details_link_copied"
    const val BOOK_DETAILS_GOAL_CREATE_ERROR = "book_details_goal_create_error"
    const val BOOK_DETAILS_GOAL_CREATED = "book_details_goal_created"

    // Navigation
    const val NAV_LIBRARY = "nav_library"
    const val NAV_BROWSE = "nav_browse"
    const val NAV_SEARCH = "nav_search"
    const val NAV_PROFILE = "nav_profile"
    const val NAV_STATISTICS = "nav_statistics"
    const val NAV_SETTINGS = "nav_settings"
    const val NAV_PLAYER = "nav_player"
    const val RECENTLY_ADDED = "recently_added"
    const val SHOW_MORE = "show_more"
    const val DISCOVERY_REFRESH_ROW = "discovery_refresh_row"
    const val DISCOVERY_DONT_RECOMMEND_ROW = "discovery_dont_recommend_row"
    const val DISCOVERY_SHELF_LIKE_FMT = "discovery_shelf_like_fmt"

    // Player
    const val PLAYER_PLAY = "player_play"
    const val PLAYER_PAUSE = "player_pause"
    const val PLAYER_NEXT = "player_next"
    const val PLAYER_PREVIOUS = "player_previous"
    const val PLAYER_SHUFFLE = "player_shuffle"
    const val PLAYER_REPEAT = "player_repeat"

    // Library
    const val LIBRARY_TITLE = "library_title"
    const val LIBRARY_BOOKS = "library_books"
    const val LIBRARY_AUDIOBOOKS = "library_audiobooks"
    const val LIBRARY_EMPTY = "library_empty"
    const val LIBRARY_EMPTY_MESSAGE = "library_empty_message"
    const val LIBRARY_FILTERED_EMPTY = "library_filtered_empty"
    const val LIBRARY_FILTERED_EMPTY_MESSAGE = "library_filtered_empty_message"

    // Settings
    const val SETTINGS_TITLE = "settings_title"
    const val SETTINGS_APPEARANCE = "settings_appearance"
    /**
     * The _DESC keys in this section each pair with the key of the same stem without the suffix,
     * for example SETTINGS_FONT_SIZE and SETTINGS_FONT_SIZE_DESC.
     */
    const val SETTINGS_LARGE_SCRUB_BAR_LETTERS = "settings_large_scrub_bar_letters"
    const val SETTINGS_LARGE_SCRUB_BAR_LETTERS_DESC = "settings_large_scrub_bar_letters_desc"
    const val SETTINGS_FONT_SIZE = "settings_font_size"
    const val SETTINGS_FONT_SIZE_DESC = "settings_font_size_desc"
    /**
     * The five size keys, small through huge, are separate entries. Adding or removing a size here
     * does not change any list of sizes, which is built elsewhere.
     */
    const val SETTINGS_FONT_SIZE_SMALL = "settings_font_size_small"
    const val SETTINGS_FONT_SIZE_DEFAULT = "settings_font_size_default"
    const val SETTINGS_FONT_SIZE_LARGE = "settings_font_size_large"
    const val SETTINGS_FONT_SIZE_EXTRA_LARGE = "settings_font_size_extra_large"
    const val SETTINGS_FONT_SIZE_HUGE = "settings_font_size_huge"
    const val SETTINGS_DATE_AND_TIME = "settings_date_and_time"
    const val SETTINGS_DATE_FORMAT = "settings_date_format"
    const val SETTINGS_TIME_FORMAT = "settings_time_format"
    const val SETTINGS_DATE_FORMAT_AUTO = "settings_date_format_auto"
    const val SETTINGS_DATE_FORMAT_MONTH_DAY_YEAR = "settings_date_format_month_day_year"
    const val SETTINGS_DATE_FORMAT_DAY_MONTH_YEAR = "settings_date_format_day_month_year"
    const val SETTINGS_DATE_FORMAT_YEAR_MONTH_DAY = "settings_date_format_year_month_day"
    const val SETTINGS_TIME_FORMAT_AUTO = "settings_time_format_auto"
    const val SETTINGS_TIME_FORMAT_TWELVE_HOUR = "settings_time_format_twelve_hour"
    const val SETTINGS_TIME_FORMAT_TWENTY_FOUR_HOUR = "settings_time_format_twenty_four_hour"
    const val SETTINGS_DATE_TIME_LOCALE_HELPER = "settings_date_time_locale_helper"
    const val SETTINGS_WEEK_START = "settings_week_start"
    const val SETTINGS_WEEK_START_SUNDAY = "settings_week_start_sunday"
    const val SETTINGS_WEEK_START_MONDAY = "settings_week_start_monday"
    const val SETTINGS_PLAYBACK = "settings_playback"
    const val SETTINGS_STORAGE = "settings_storage"
    /**
     * These two keys sit in the settings section but lack the SETTINGS_ prefix. Moving them to
     * another section or renaming the constants leaves lookup unchanged as long as the values
     * stay.
     */
    const val STORAGE_INFO_BOOK_STORAGE = "storage_info_book_storage"
    const val STORAGE_INFO_FREE_SPACE = "storage_info_free_space"
    const val SETTINGS_ABOUT = "settings_about"
    const val SETTINGS_DELETE_ACCOUNT = "settings_delete_account"
    const val SETTINGS_DELETE_ACCOUNT_DESC = "settings_delete_account_desc"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_TITLE = "settings_delete_account_dialog_title"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_MESSAGE = "settings_delete_account_dialog_message"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_CONFIRM = "settings_delete_account_dialog_confirm"
    const val SETTINGS_DELETE_ACCOUNT_CODE_TITLE = "settings_delete_account_code_title"
    const val SETTINGS_DELETE_ACCOUNT_CODE_MESSAGE = "settings_delete_account_code_message"
    const val SETTINGS_DELETE_ACCOUNT_CODE_LABEL = "settings_delete_account_code_label"
    const val SETTINGS_PRIVACY_POLICY = "settings_privacy_policy"
    const val SETTINGS_TERMS_OF_SERVICE = "settings_terms_of_service"
    
    // Profile / Account
    const val SETTINGS_ACCOUNT_SECTION = "settings_account_section"
    const val SETTINGS_EDIT_PROFILE = "settings_edit_profile"
    const val SETTINGS_EDIT_PROFILE_DESC = "settings_edit_profile_desc"

    // Skin Detail
    const val SKIN_DETAIL_BACK = "skin_detail_back"
    const val SKIN_DETAIL_YOUR_SKIN = "skin_detail_your_skin"
    const val SKIN_DETAIL_FORKED = "skin_detail_forked"
    const val SKIN_DETAIL_FORKS = "skin_detail_forks"
    const val SKIN_DETAIL_BY_AUTHOR = "skin_detail_by_author"
    /**
     * SKIN_DETAIL_VERSION and SKIN_DETAIL_VERSION_LABEL are two different keys. Changing one does
     * not change the other.
     */
    const val SKIN_DETAIL_VERSION = "skin_detail_version"
    const val SKIN_DETAIL_DOWNLOADS_LABEL = "skin_detail_downloads_label"
    const val SKIN_DETAIL_PREVIEW_LANDSCAPE = "skin_detail_preview_landscape"
    const val SKIN_DETAIL_PREVIEW_DRIVE = "skin_detail_preview_drive"
    const val SKIN_DETAIL_RATING_COUNT = "skin_detail_rating_count"
    const val SKIN_DETAIL_NO_RATINGS = "skin_detail_no_ratings"
    const val SKIN_DETAIL_INSTALL = "skin_detail_install"
    const val SKIN_DETAIL_UNINSTALL = "skin_detail_uninstall"
    const val SKIN_DETAIL_FORK_THIS_SKIN = "skin_detail_fork_this_skin"
    const val SKIN_DETAIL_DELETE_FROM_SERVER = "skin_detail_delete_from_server"
    const val SKIN_DETAIL_INSTALLING = "skin_detail_installing"
    const val SKIN_DETAIL_UNINSTALLING = "skin_detail_uninstalling"
    const val SKIN_DETAIL_DOWNLOADING = "skin_detail_downloading"
    const val SKIN_DETAIL_INSTALLED = "skin_detail_installed"
    const val SKIN_DETAIL_DESCRIPTION = "skin_detail_description"
    const val SKIN_DETAIL_VERSION_LABEL = "skin_detail_version_label"
    const val SKIN_DETAIL_APPLY = "skin_detail_apply"

    // Fork Dialog
    const val FORK_DIALOG_TITLE = "fork_dialog_title"
    const val FORK_DIALOG_MESSAGE = "fork_dialog_message"
    const val FORK_DIALOG_NAME_LABEL = "fork_dialog_name_label"
    const val FORK_DIALOG_DESCRIPTION_LABEL = "fork_dialog_description_label"
    /**
     * Both dialogs keep their own cancel key apart from the shared CANCEL, so changing CANCEL does
     * not change either dialog.
     */
    const val FORK_DIALOG_CANCEL = "fork_dialog_cancel"
    const val FORK_DIALOG_FORK = "fork_dialog_fork"
    const val FORK_DIALOG_NAME_SUFFIX = "fork_dialog_name_suffix"

    // Delete Dialog
    const val DELETE_DIALOG_TITLE = "delete_dialog_title"
    const val DELETE_DIALOG_MESSAGE = "delete_dialog_message"
    const val DELETE_DIALOG_WARNING = "delete_dialog_warning"
    const val DELETE_DIALOG_CANCEL = "delete_dialog_cancel"
    const val DELETE_DIALOG_DELETE = "delete_dialog_delete"

    // Skin notifications
    const val NOTIFICATION_SKIN_INSTALLED = "notification_skin_installed"
    const val NOTIFICATION_SKIN_UNINSTALLED = "notification_skin_uninstalled"
    const val NOTIFICATION_SKIN_FORKED = "notification_skin_forked"
    const val NOTIFICATION_SKIN_DELETED = "notification_skin_deleted"
    const val NOTIFICATION_INSTALL_FAILED = "notification_install_failed"
    const val NOTIFICATION_UNINSTALL_FAILED = "notification_uninstall_failed"
    const val NOTIFICATION_FORK_FAILED = "notification_fork_failed"
    const val NOTIFICATION_DELETE_FAILED = "notification_delete_failed"

    // Notification channels
    const val NOTIFICATION_CHANNEL_MEDIA_PLAYBACK = "notification_channel_media_playback"
    const val NOTIFICATION_CHANNEL_MEDIA_PLAYBACK_DESC = "notification_channel_media_playback_desc"
    const val NOTIFICATION_CHANNEL_SLEEP_TIMER = "notification_channel_sleep_timer"
    const val NOTIFICATION_CHANNEL_SLEEP_TIMER_DESC = "notification_channel_sleep_timer_desc"
    const val NOTIFICATION_CHANNEL_DOWNLOADS = "notification_channel_downloads"
    const val NOTIFICATION_CHANNEL_DOWNLOADS_DESC = "notification_channel_downloads_desc"
    const val NOTIFICATION_CHANNEL_AUTO_DOWNLOADS = "notification_channel_auto_downloads"
    const val NOTIFICATION_CHANNEL_AUTO_DOWNLOADS_DESC = "notification_channel_auto_downloads_desc"
    const val NOTIFICATION_CHANNEL_BADGES = "notification_channel_badges"
    const val NOTIFICATION_CHANNEL_BADGES_DESC = "notification_channel_badges_desc"

    // Player notifications
    const val NOTIFICATION_SLEEP_TIMER_ENDING_SOON = "notification_sleep_timer_ending_soon"
    const val NOTIFICATION_SLEEP_TIMER_REMAINING = "notification_sleep_timer_remaining"
    const val NOTIFICATION_STARTING_PLAYBACK = "notification_starting_playback"
    const val NOTIFICATION_MEDIA_CONTROLS = "notification_media_controls"
    const val NOTIFICATION_DOWNLOADS_ACTIVE_COUNT = "notification_downloads_active_count"

    // Playback / chapters
    const val CHAPTER_FALLBACK_TITLE = "chapter_fallback_title"

    // My Skins
    const val MY_SKINS_TITLE = "my_skins_title"
    const val MY_SKINS_TAB_INSTALLED = "my_skins_tab_installed"
    const val MY_SKINS_TAB_OWNED = "my_skins_tab_owned"
    const val MY_SKINS_ACTIVE = "my_skins_active"
    const val MY_SKINS_BUILTIN = "my_skins_builtin"
    const val MY_SKINS_PRIVATE = "my_skins_private"
    const val MY_SKINS_SET_ACTIVE = "my_skins_set_active"
    const val MY_SKINS_DELETE = "my_skins_delete"
}
