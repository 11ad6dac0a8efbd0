/*
 * Gives each piece of user-facing text a compile-time key. Code names a constant such as
 * SETTINGS_TITLE and passes its value, here settings_title, to the text lookup. The values follow
 * the constant names written in lower case. The object holds no text, no arguments and no mutable
 * state, so no call order or setup is needed. Because these are const val, the compiler copies
 * each literal into every caller, so an edited value reaches a caller only when that caller is
 * rebuilt. Headings and ordering are for readers only, and the same heading, such as Skin Detail,
 * Book details or Downloads, recurs in several places.
 */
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
     * CANCEL is the generic key. Dialogs also have their own cancel keys, such as
     * FORK_DIALOG_CANCEL, DELETE_DIALOG_CANCEL, DELETE_SKIN_CANCEL, COVER_BROWSER_CANCEL and
     * MATCH_CONFLICT_CANCEL. Each of these is its own entry, so changing the text for cancel
     * leaves those buttons as they are.
     */
    const val CANCEL = "cancel"
    /**
     * DELETE is separate from DELETE_DIALOG_DELETE, DELETE_SKIN_DELETE, MY_SKINS_DELETE,
     * NOTE_EDITOR_DELETE and LIST_DELETE. Using this generic key in a new place ties that place's
     * wording to every other caller of delete.
     */
    const val DELETE = "delete"
    const val SAVE = "save"
    const val DISMISS = "dismiss"
    const val ADD = "add"
    const val OK = "ok"
    /**
     * Retry wording is split across RETRY, ERROR_RETRY, NETWORK_ERROR_RETRY, GOALS_RETRY and
     * DOWNLOAD_ACTION_RETRY. These are different strings, so the lookup treats them as unrelated
     * entries even when their text is the same.
     */
    const val RETRY = "retry"
    const val REFRESH = "refresh"
    /**
     * LOADING is the shared key. SETTINGS_LOADING, BOOK_DETAILS_LOADING, SERVICE_LOG_LOADING and
     * PLAYER_LOADING_BOOK are independent entries with their own text.
     */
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
     * From NAVIGATE_CD through BOOKS_CD, the trailing _cd is part of the key value itself.
     * Dropping it from the string would make callers ask for a different entry than the one they
     * asked for before.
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
    /**
     * AUTHOR_BOOKS_IN_GENRE and AUTHOR_TOTAL sit under the Common actions heading. Headings in
     * this object are plain comments and put no grouping on the compiled constants.
     */
    const val AUTHOR_BOOKS_IN_GENRE = "author_books_in_genre"
    const val AUTHOR_TOTAL = "author_total"

    // Errors
    const val ERROR_CONNECTION_TITLE = "error_connection_title"
    /**
     * The first six error cases come as _TITLE and _MESSAGE pairs: connection, sign-in required,
     * access denied, server, not found and generic. A new case that needs both a heading and a
     * body needs two constants and two entries in the localized table.
     */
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
     * From here down to ERROR_PENDING_APPROVAL_MESSAGE, the error keys exist only as _MESSAGE
     * constants, eleven of them, with no _TITLE constant of the same stem in this block.
     * ERROR_TIMEOUT_MESSAGE is also a different key from NETWORK_ERROR_TIMEOUT and
     * NETWORK_ERROR_MSG_TIMEOUT further down.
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
    /**
     * Tag wording is spread out: BOOK_TAG_* here, the single TAGS key under Common actions, and
     * BOOK_DETAILS_TAGS, LIBRARY_MENU_TAGS and SEARCH_TAG_BOOK elsewhere. Each is its own entry.
     */
    const val BOOK_TAG_ADD_LABEL = "book_tag_add_label"
    /**
     * Three scope labels exist: SYSTEM, GROUP and USER. This object offers no way to build
     * book_tag_scope_<name> from a scope value, so a fourth scope label needs its own constant
     * here and its own text.
     */
    const val BOOK_TAG_SCOPE_SYSTEM = "book_tag_scope_system"
    const val BOOK_TAG_SCOPE_GROUP = "book_tag_scope_group"
    const val BOOK_TAG_SCOPE_USER = "book_tag_scope_user"
    const val BOOK_TAG_GROUP_LABEL = "book_tag_group_label"
    const val BOOK_TAG_POPULAR_LABEL = "book_tag_popular_label"

    // Exit confirmation
    const val EXIT_CONFIRM_TITLE = "exit_confirm_title"
    /**
     * Exit confirmation uses three keys: the title, the message and EXIT_CONFIRM_EXIT for the exit
     * action. EXIT_CONFIRM_EXIT is separate from the generic CANCEL and OK.
     */
    const val EXIT_CONFIRM_MESSAGE = "exit_confirm_message"
    const val EXIT_CONFIRM_EXIT = "exit_confirm_exit"

    // Connect link confirmation
    const val CONNECT_LINK_CONFIRM_TITLE = "connect_link_confirm_title"
    /**
     * The confirmation has two message keys, this one and
     * CONNECT_LINK_CONFIRM_MESSAGE_WITH_CREDENTIALS. Both are fixed strings, so the choice between
     * the plain and the credentials wording is made by the caller, not here.
     */
    const val CONNECT_LINK_CONFIRM_MESSAGE = "connect_link_confirm_message"
    const val CONNECT_LINK_CONFIRM_MESSAGE_WITH_CREDENTIALS = "connect_link_confirm_message_with_credentials"
    const val CONNECT_LINK_CONFIRM_APPLY = "connect_link_confirm_apply"

    // Sharing
    const val BACKEND_DETAIL_SHARE_QR_WARNING = "backend_detail_share_qr_warning"
    /**
     * The wrong-server notice is a TITLE and MESSAGE pair. BACKEND_DETAIL_SHARE_QR_WARNING, just
     * above, belongs by prefix to the backend-detail keys much lower, even though it sits under
     * Sharing.
     */
    const val BOOK_SHARE_WRONG_SERVER_TITLE = "book_share_wrong_server_title"
    const val BOOK_SHARE_WRONG_SERVER_MESSAGE = "book_share_wrong_server_message"

    // Book details
    const val BOOK_DETAILS_SHARE_QR_TAB = "book_details_share_qr_tab"
    /**
     * BOOK_DETAILS_ keys are scattered over blocks headed Book details, Book details actions and
     * Book Details, so search by prefix rather than by heading. BOOK_DETAILS_RECOMMEND_TAB is
     * distinct from BOOK_DETAILS_RECOMMEND and BOOK_DETAILS_RECOMMEND_BOOK.
     */
    const val BOOK_DETAILS_RECOMMEND_TAB = "book_details_recommend_tab"
    const val BOOK_DETAILS_SHARE_QR_HINT = "book_details_share_qr_hint"
    const val BOOK_DETAILS_COPY_LINK = "book_details_copy_link"
    const val BOOK_DETAILS_LINK_COPIED = "book_details_link_copied"
    const val BOOK_DETAILS_GOAL_CREATE_ERROR = "book_details_goal_create_error"
    const val BOOK_DETAILS_GOAL_CREATED = "book_details_goal_created"

    // Navigation
    const val NAV_LIBRARY = "nav_library"
    /**
     * The navigation labels NAV_LIBRARY through NAV_PLAYER are distinct from the screen titles
     * LIBRARY_TITLE, BROWSE_TITLE, SEARCH_TITLE, PROFILE_TITLE, STATS_TITLE, SETTINGS_TITLE and
     * PLAYER_TITLE. A tab label and the header of its screen are therefore two entries.
     */
    const val NAV_BROWSE = "nav_browse"
    const val NAV_SEARCH = "nav_search"
    const val NAV_PROFILE = "nav_profile"
    const val NAV_STATISTICS = "nav_statistics"
    const val NAV_SETTINGS = "nav_settings"
    const val NAV_PLAYER = "nav_player"
    /**
     * RECENTLY_ADDED and SHOW_MORE are generic words kept in the navigation group.
     * BROWSE_SORT_RECENTLY_ADDED is a separate key with its own text.
     */
    const val RECENTLY_ADDED = "recently_added"
    const val SHOW_MORE = "show_more"
    /**
     * The two row actions, refresh and don't-recommend, have their own keys. Neither one shares
     * its entry with REFRESH or with BROWSE_REFRESH_SHELF_FAILED.
     */
    const val DISCOVERY_REFRESH_ROW = "discovery_refresh_row"
    const val DISCOVERY_DONT_RECOMMEND_ROW = "discovery_dont_recommend_row"
    /**
     * Keys ending in _fmt keep that suffix in the value itself. This object stores only the key;
     * any arguments a caller supplies are used with the text from the localized table, not with
     * anything defined here.
     */
    const val DISCOVERY_SHELF_LIKE_FMT = "discovery_shelf_like_fmt"

    // Player
    const val PLAYER_PLAY = "player_play"
    /**
     * The player has three families of play and pause keys: PLAYER_PLAY and PLAYER_PAUSE here,
     * PLAYER_CD_PLAY and PLAYER_CD_PAUSE under Player Overlays, and SKIN_EDITOR_ACTION_PLAY,
     * _PAUSE and _PLAY_PAUSE. Editing the text of one family does not touch the others.
     */
    const val PLAYER_PAUSE = "player_pause"
    const val PLAYER_NEXT = "player_next"
    const val PLAYER_PREVIOUS = "player_previous"
    const val PLAYER_SHUFFLE = "player_shuffle"
    const val PLAYER_REPEAT = "player_repeat"

    // Library
    const val LIBRARY_TITLE = "library_title"
    /**
     * LIBRARY_BOOKS and LIBRARY_AUDIOBOOKS differ from LIBRARY_BOOKS_TITLE, LIBRARY_BOOKS_COUNT
     * and LIBRARY_LOCAL_BOOKS further down. The shared stem does not link them.
     */
    const val LIBRARY_BOOKS = "library_books"
    const val LIBRARY_AUDIOBOOKS = "library_audiobooks"
    /**
     * Empty-library wording is split between this pair, the filtered pair that follows, and the
     * LIBRARY_EMPTY_* run under Library empty state near the end. That run covers the path-not-set
     * and no-local-books cases.
     */
    const val LIBRARY_EMPTY = "library_empty"
    const val LIBRARY_EMPTY_MESSAGE = "library_empty_message"
    /**
     * The filtered pair is a separate title and message. Nothing in this object relates it to
     * LIBRARY_EMPTY or LIBRARY_EMPTY_MESSAGE.
     */
    const val LIBRARY_FILTERED_EMPTY = "library_filtered_empty"
    const val LIBRARY_FILTERED_EMPTY_MESSAGE = "library_filtered_empty_message"

    // Settings
    const val SETTINGS_TITLE = "settings_title"
    /**
     * SETTINGS_ keys do not all live in this block. More appear under Profile / Account, after the
     * queue keys, in the public const run, and in long runs around the color presets and shake
     * options.
     */
    const val SETTINGS_APPEARANCE = "settings_appearance"
    /**
     * Many settings here come as a label key and a _DESC key, as with the scrub-bar letters
     * toggle. Adding such a setting takes two constants and two table entries.
     */
    const val SETTINGS_LARGE_SCRUB_BAR_LETTERS = "settings_large_scrub_bar_letters"
    const val SETTINGS_LARGE_SCRUB_BAR_LETTERS_DESC = "settings_large_scrub_bar_letters_desc"
    /**
     * Font size has one label, one description and five option keys from SMALL to HUGE.
     * UI_CONFIG_FONT_SIZE and SKIN_EDITOR_ATTR_FONT_SIZE are unrelated entries.
     */
    const val SETTINGS_FONT_SIZE = "settings_font_size"
    const val SETTINGS_FONT_SIZE_DESC = "settings_font_size_desc"
    const val SETTINGS_FONT_SIZE_SMALL = "settings_font_size_small"
    const val SETTINGS_FONT_SIZE_DEFAULT = "settings_font_size_default"
    const val SETTINGS_FONT_SIZE_LARGE = "settings_font_size_large"
    const val SETTINGS_FONT_SIZE_EXTRA_LARGE = "settings_font_size_extra_large"
    const val SETTINGS_FONT_SIZE_HUGE = "settings_font_size_huge"
    const val SETTINGS_DATE_AND_TIME = "settings_date_and_time"
    /**
     * Date format offers AUTO plus three orderings named for their field order: month-day-year,
     * day-month-year and year-month-day. The names are labels only and carry no pattern.
     */
    const val SETTINGS_DATE_FORMAT = "settings_date_format"
    const val SETTINGS_TIME_FORMAT = "settings_time_format"
    const val SETTINGS_DATE_FORMAT_AUTO = "settings_date_format_auto"
    const val SETTINGS_DATE_FORMAT_MONTH_DAY_YEAR = "settings_date_format_month_day_year"
    const val SETTINGS_DATE_FORMAT_DAY_MONTH_YEAR = "settings_date_format_day_month_year"
    const val SETTINGS_DATE_FORMAT_YEAR_MONTH_DAY = "settings_date_format_year_month_day"
    /**
     * Time format offers AUTO, TWELVE_HOUR and TWENTY_FOUR_HOUR. The hour counts exist only in the
     * key names; no formatting is tied to them in this object.
     */
    const val SETTINGS_TIME_FORMAT_AUTO = "settings_time_format_auto"
    const val SETTINGS_TIME_FORMAT_TWELVE_HOUR = "settings_time_format_twelve_hour"
    const val SETTINGS_TIME_FORMAT_TWENTY_FOUR_HOUR = "settings_time_format_twenty_four_hour"
    const val SETTINGS_DATE_TIME_LOCALE_HELPER = "settings_date_time_locale_helper"
    /**
     * Week start has exactly two options, Sunday and Monday.
     */
    const val SETTINGS_WEEK_START = "settings_week_start"
    const val SETTINGS_WEEK_START_SUNDAY = "settings_week_start_sunday"
    const val SETTINGS_WEEK_START_MONDAY = "settings_week_start_monday"
    const val SETTINGS_PLAYBACK = "settings_playback"
    const val SETTINGS_STORAGE = "settings_storage"
    /**
     * These two storage keys carry the STORAGE_INFO_ prefix rather than SETTINGS_, although they
     * sit among the settings keys.
     */
    const val STORAGE_INFO_BOOK_STORAGE = "storage_info_book_storage"
    const val STORAGE_INFO_FREE_SPACE = "storage_info_free_space"
    const val SETTINGS_ABOUT = "settings_about"
    /**
     * Account deletion has an entry and its _DESC key, then two triplets. The first is
     * DIALOG_TITLE, DIALOG_MESSAGE and DIALOG_CONFIRM; the second is CODE_TITLE, CODE_MESSAGE and
     * CODE_LABEL.
     */
    const val SETTINGS_DELETE_ACCOUNT = "settings_delete_account"
    const val SETTINGS_DELETE_ACCOUNT_DESC = "settings_delete_account_desc"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_TITLE = "settings_delete_account_dialog_title"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_MESSAGE = "settings_delete_account_dialog_message"
    const val SETTINGS_DELETE_ACCOUNT_DIALOG_CONFIRM = "settings_delete_account_dialog_confirm"
    const val SETTINGS_DELETE_ACCOUNT_CODE_TITLE = "settings_delete_account_code_title"
    const val SETTINGS_DELETE_ACCOUNT_CODE_MESSAGE = "settings_delete_account_code_message"
    const val SETTINGS_DELETE_ACCOUNT_CODE_LABEL = "settings_delete_account_code_label"
    /**
     * Privacy policy and terms of service are label keys; the object stores no link or address for
     * them.
     */
    const val SETTINGS_PRIVACY_POLICY = "settings_privacy_policy"
    const val SETTINGS_TERMS_OF_SERVICE = "settings_terms_of_service"
    
    // Profile / Account
    const val SETTINGS_ACCOUNT_SECTION = "settings_account_section"
    /**
     * The Profile / Account heading covers keys that still use the SETTINGS_ prefix. The
     * PROFILE_EDIT_* keys for the edit screen are defined much later.
     */
    const val SETTINGS_EDIT_PROFILE = "settings_edit_profile"
    const val SETTINGS_EDIT_PROFILE_DESC = "settings_edit_profile_desc"

    // Skin Detail
    const val SKIN_DETAIL_BACK = "skin_detail_back"
    /**
     * Skin detail keys appear in three blocks headed Skin Detail. This first block holds labels
     * and action states. SKIN_DETAIL_DELETING and SKIN_DETAIL_FORKING sit in a second block, and a
     * third holds SKIN_DETAIL_TITLE and the progress keys.
     */
    const val SKIN_DETAIL_YOUR_SKIN = "skin_detail_your_skin"
    const val SKIN_DETAIL_FORKED = "skin_detail_forked"
    const val SKIN_DETAIL_FORKS = "skin_detail_forks"
    /**
     * SKIN_DETAIL_BY_AUTHOR and MY_SKINS_BY_AUTHOR_FMT are two separate keys for author lines on
     * two screens.
     */
    const val SKIN_DETAIL_BY_AUTHOR = "skin_detail_by_author"
    /**
     * SKIN_DETAIL_VERSION and SKIN_DETAIL_VERSION_LABEL are two keys. SKIN_DETAIL_DOWNLOADS_LABEL
     * and the gallery's SKIN_GALLERY_DOWNLOADS_CD are likewise separate.
     */
    const val SKIN_DETAIL_VERSION = "skin_detail_version"
    const val SKIN_DETAIL_DOWNLOADS_LABEL = "skin_detail_downloads_label"
    const val SKIN_DETAIL_PREVIEW_LANDSCAPE = "skin_detail_preview_landscape"
    const val SKIN_DETAIL_PREVIEW_DRIVE = "skin_detail_preview_drive"
    const val SKIN_DETAIL_RATING_COUNT = "skin_detail_rating_count"
    const val SKIN_DETAIL_NO_RATINGS = "skin_detail_no_ratings"
    /**
     * Install and uninstall each have a plain key and an -ING key. The later
     * SKIN_DETAIL_INSTALLING_PROGRESS and SKIN_DETAIL_DOWNLOADING_PROGRESS are different entries
     * again.
     */
    const val SKIN_DETAIL_INSTALL = "skin_detail_install"
    const val SKIN_DETAIL_UNINSTALL = "skin_detail_uninstall"
    /**
     * SKIN_DETAIL_FORK_THIS_SKIN here and SKIN_DETAIL_FORK_THIS in the last Skin Detail block
     * differ only by the trailing word. Both exist, and each caller gets the text of the one it
     * names.
     */
    const val SKIN_DETAIL_FORK_THIS_SKIN = "skin_detail_fork_this_skin"
    /**
     * Skins have two delete keys on the detail screens: DELETE_FROM_SERVER here and
     * SKIN_DETAIL_DELETE_SKIN later.
     */
    const val SKIN_DETAIL_DELETE_FROM_SERVER = "skin_detail_delete_from_server"
    const val SKIN_DETAIL_INSTALLING = "skin_detail_installing"
    const val SKIN_DETAIL_UNINSTALLING = "skin_detail_uninstalling"
    const val SKIN_DETAIL_DOWNLOADING = "skin_detail_downloading"
    const val SKIN_DETAIL_INSTALLED = "skin_detail_installed"
    const val SKIN_DETAIL_DESCRIPTION = "skin_detail_description"
    const val SKIN_DETAIL_VERSION_LABEL = "skin_detail_version_label"
    /**
     * SKIN_DETAIL_APPLY and SKIN_DETAIL_APPLY_SKIN are separate keys.
     */
    const val SKIN_DETAIL_APPLY = "skin_detail_apply"

    // Fork Dialog
    const val FORK_DIALOG_TITLE = "fork_dialog_title"
    /**
     * The fork dialog has its own CANCEL and FORK button keys instead of the generic CANCEL.
     * FORK_DIALOG_NAME_SUFFIX is a separate entry from the name label.
     */
    const val FORK_DIALOG_MESSAGE = "fork_dialog_message"
    const val FORK_DIALOG_NAME_LABEL = "fork_dialog_name_label"
    const val FORK_DIALOG_DESCRIPTION_LABEL = "fork_dialog_description_label"
    const val FORK_DIALOG_CANCEL = "fork_dialog_cancel"
    const val FORK_DIALOG_FORK = "fork_dialog_fork"
    const val FORK_DIALOG_NAME_SUFFIX = "fork_dialog_name_suffix"

    // Delete Dialog
    const val DELETE_DIALOG_TITLE = "delete_dialog_title"
    /**
     * The delete dialog uses title, message, warning and two button keys. The warning is an entry
     * of its own, not part of the message string.
     */
    const val DELETE_DIALOG_MESSAGE = "delete_dialog_message"
    const val DELETE_DIALOG_WARNING = "delete_dialog_warning"
    const val DELETE_DIALOG_CANCEL = "delete_dialog_cancel"
    const val DELETE_DIALOG_DELETE = "delete_dialog_delete"

    // Skin notifications
    const val NOTIFICATION_SKIN_INSTALLED = "notification_skin_installed"
    /**
     * Skin notifications are four success keys followed by four failure keys. The failure keys
     * drop the word SKIN, so NOTIFICATION_INSTALL_FAILED is the counterpart of
     * NOTIFICATION_SKIN_INSTALLED.
     */
    const val NOTIFICATION_SKIN_UNINSTALLED = "notification_skin_uninstalled"
    const val NOTIFICATION_SKIN_FORKED = "notification_skin_forked"
    const val NOTIFICATION_SKIN_DELETED = "notification_skin_deleted"
    const val NOTIFICATION_INSTALL_FAILED = "notification_install_failed"
    const val NOTIFICATION_UNINSTALL_FAILED = "notification_uninstall_failed"
    const val NOTIFICATION_FORK_FAILED = "notification_fork_failed"
    const val NOTIFICATION_DELETE_FAILED = "notification_delete_failed"

    // Notification channels
    const val NOTIFICATION_CHANNEL_MEDIA_PLAYBACK = "notification_channel_media_playback"
    /**
     * Five notification channels are named here, each with a name key and a _DESC key. The
     * community channel pair is defined at the very end of the object, not in this block.
     */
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
    /**
     * These sleep-timer notification keys are separate from the player's SLEEP_TIMER_* keys and
     * from IOS_AUDIO_SLEEP_TIMER_ENDING_TITLE and IOS_AUDIO_SLEEP_TIMER_ENDING_MESSAGE.
     */
    const val NOTIFICATION_SLEEP_TIMER_REMAINING = "notification_sleep_timer_remaining"
    const val NOTIFICATION_STARTING_PLAYBACK = "notification_starting_playback"
    const val NOTIFICATION_MEDIA_CONTROLS = "notification_media_controls"
    const val NOTIFICATION_DOWNLOADS_ACTIVE_COUNT = "notification_downloads_active_count"

    // Playback / chapters
    const val CHAPTER_FALLBACK_TITLE = "chapter_fallback_title"

    // My Skins
    const val MY_SKINS_TITLE = "my_skins_title"
    /**
     * My Skins has two tab keys, INSTALLED and OWNED. Their empty states are EMPTY_INSTALLED_* and
     * EMPTY_OWNED_*, which drop the MY_SKINS_ prefix.
     */
    const val MY_SKINS_TAB_INSTALLED = "my_skins_tab_installed"
    const val MY_SKINS_TAB_OWNED = "my_skins_tab_owned"
    const val MY_SKINS_ACTIVE = "my_skins_active"
    const val MY_SKINS_BUILTIN = "my_skins_builtin"
    const val MY_SKINS_PRIVATE = "my_skins_private"
    const val MY_SKINS_SET_ACTIVE = "my_skins_set_active"
    /**
     * MY_SKINS_DELETE is the menu label. The confirmation uses the DELETE_SKIN_* keys below, and
     * the skin browser uses SKIN_DELETE_TITLE_BROWSER and SKIN_DELETE_MESSAGE_BROWSER.
     */
    const val MY_SKINS_DELETE = "my_skins_delete"

    /**
     * No heading separates this run from My Skins. It continues into theme browser, font picker,
     * skin gallery, player and queue keys without a break.
     */
    const val MY_SKINS_DOWNLOAD = "my_skins_download"
    const val MY_SKINS_MORE_OPTIONS = "my_skins_more_options"
    const val EMPTY_INSTALLED_TITLE = "empty_installed_title"
    const val EMPTY_INSTALLED_MESSAGE = "empty_installed_message"
    const val EMPTY_OWNED_TITLE = "empty_owned_title"
    const val EMPTY_OWNED_MESSAGE = "empty_owned_message"
    const val DELETE_SKIN_TITLE = "delete_skin_title"
    const val DELETE_SKIN_MESSAGE = "delete_skin_message"
    const val DELETE_SKIN_CANCEL = "delete_skin_cancel"
    const val DELETE_SKIN_DELETE = "delete_skin_delete"
    /**
     * Skin outcomes are split into SUCCESS_SKIN_APPLIED, _DELETED and _DOWNLOADED, and
     * ERROR_APPLY_SKIN, ERROR_DELETE_SKIN, ERROR_DOWNLOAD_SKIN and ERROR_INSTALL_SKIN.
     */
    const val SUCCESS_SKIN_APPLIED = "success_skin_applied"
    const val SUCCESS_SKIN_DELETED = "success_skin_deleted"
    const val SUCCESS_SKIN_DOWNLOADED = "success_skin_downloaded"
    /**
     * These ERROR_ keys name skin actions. They share the ERROR_ prefix with the general error
     * keys at the top but are unrelated entries.
     */
    const val ERROR_APPLY_SKIN = "error_apply_skin"
    const val ERROR_DELETE_SKIN = "error_delete_skin"
    const val ERROR_DOWNLOAD_SKIN = "error_download_skin"
    const val ERROR_INSTALL_SKIN = "error_install_skin"
    const val ERROR_RETRY = "error_retry"
    /**
     * Theme browser keys start with THEME_BROWSER_, while the theme import, export, delete and
     * preview keys use only THEME_.
     */
    const val THEME_BROWSER_TITLE = "theme_browser_title"
    /**
     * CUSTOM_NAME_FMT and BASE_NAME_FMT are two format keys for theme names. Their arguments come
     * from the call site; this object defines none.
     */
    const val THEME_BROWSER_CUSTOM_NAME_FMT = "theme_browser_custom_name_fmt"
    const val THEME_BROWSER_BASE_NAME_FMT = "theme_browser_base_name_fmt"
    const val THEME_BROWSER_BUILT_IN = "theme_browser_built_in"
    const val THEME_BROWSER_OPTIONS_CD = "theme_browser_options_cd"
    const val THEME_BROWSER_CUSTOMIZE = "theme_browser_customize"
    const val THEME_BROWSER_PREVIEW = "theme_browser_preview"
    const val THEME_BROWSER_SHARE = "theme_browser_share"
    /**
     * Chaos mode has four unrelated keys: THEME_BROWSER_CHAOS_MODE_LABEL here,
     * THEME_CHAOS_MODE_TITLE, CHAOS_MODE_DISABLED, and THEME_CHAOS_MODE_LABEL near the end of the
     * object.
     */
    const val THEME_BROWSER_CHAOS_MODE_LABEL = "theme_browser_chaos_mode_label"
    const val THEME_COLORS = "theme_colors"
    const val THEME_IMPORT_TITLE = "theme_import_title"
    const val THEME_IMPORT_MESSAGE = "theme_import_message"
    const val THEME_IMPORT_FAILED = "theme_import_failed"
    const val THEME_EXPORT_TITLE = "theme_export_title"
    const val THEME_EXPORT_MESSAGE = "theme_export_message"
    const val THEME_DELETE_TITLE = "theme_delete_title"
    const val THEME_DELETE_MESSAGE = "theme_delete_message"
    const val THEME_PREVIEW_TITLE = "theme_preview_title"
    const val THEME_CHAOS_MODE_TITLE = "theme_chaos_mode_title"
    /**
     * Chaos mode offers three choices, OFF, PER_LAUNCH and PER_BOOK, each with a _DESC key, six
     * constants in all.
     */
    const val THEME_CHAOS_OFF = "theme_chaos_off"
    const val THEME_CHAOS_OFF_DESC = "theme_chaos_off_desc"
    const val THEME_CHAOS_PER_LAUNCH = "theme_chaos_per_launch"
    const val THEME_CHAOS_PER_LAUNCH_DESC = "theme_chaos_per_launch_desc"
    const val THEME_CHAOS_PER_BOOK = "theme_chaos_per_book"
    const val THEME_CHAOS_PER_BOOK_DESC = "theme_chaos_per_book_desc"
    const val CHAOS_MODE_DISABLED = "chaos_mode_disabled"
    const val THEME_SELECT_FILE = "theme_select_file"
    const val THEME_EXPORT = "theme_export"
    const val THEME_CLOSE = "theme_close"
    const val THEME_APPLY = "theme_apply"
    const val SKIN_BROWSER_TITLE = "skin_browser_title"
    /**
     * SKIN_SKINS is a different key from SKIN_BROWSER_TITLE and MY_SKINS_TITLE.
     */
    const val SKIN_SKINS = "skin_skins"
    /**
     * Look-and-feel keys appear here and again in the background run as LOOK_AND_FEEL_BACKGROUND_*
     * and LOOK_AND_FEEL_WIDGET_*. SETTINGS_LOOK_AND_FEEL_DESC, in the public const run, is another
     * separate entry.
     */
    const val LOOK_AND_FEEL_TITLE = "look_and_feel_title"
    const val LOOK_AND_FEEL_NAV_ROW_TITLE = "look_and_feel_nav_row_title"
    const val LOOK_AND_FEEL_NAV_ROW_SUMMARY = "look_and_feel_nav_row_summary"
    const val LOOK_AND_FEEL_NAV_ROW_CD = "look_and_feel_nav_row_cd"
    const val LOOK_AND_FEEL_PALETTE_CD = "look_and_feel_palette_cd"
    /**
     * The font picker is the longest single-prefix run. FONT_PICKER_TITLE here and
     * FONT_PICKER_TITLE_FMT near its end are different keys despite the shared start.
     */
    const val FONT_PICKER_TITLE = "font_picker_title"
    const val FONT_PICKER_ROW_TITLE = "font_picker_row_title"
    const val FONT_PICKER_SCROLL_TO_TOP = "font_picker_scroll_to_top"
    const val FONT_PICKER_SORT_LABEL = "font_picker_sort_label"
    /**
     * Sorting has two options, POPULAR and ALPHA, under FONT_PICKER_SORT_LABEL.
     */
    const val FONT_PICKER_SORT_POPULAR = "font_picker_sort_popular"
    const val FONT_PICKER_SORT_ALPHA = "font_picker_sort_alpha"
    const val FONT_PICKER_SOURCE_LABEL = "font_picker_source_label"
    /**
     * Following the skin appears as a row label here and as a button label,
     * FONT_PICKER_FOLLOW_SKIN_BTN. FONT_PICKER_RESET_TO_SKIN is a third entry.
     */
    const val FONT_PICKER_ROW_FOLLOW_SKIN = "font_picker_row_follow_skin"
    const val FONT_PICKER_PREVIEW_HEADER = "font_picker_preview_header"
    const val FONT_PICKER_PREVIEW_TITLE = "font_picker_preview_title"
    const val FONT_PICKER_PREVIEW_AUTHOR = "font_picker_preview_author"
    const val FONT_PICKER_PREVIEW_CHAPTER = "font_picker_preview_chapter"
    const val FONT_PICKER_PREVIEW_TIME = "font_picker_preview_time"
    const val FONT_PICKER_SEARCH_HINT = "font_picker_search_hint"
    const val FONT_PICKER_FOLLOW_SKIN_BTN = "font_picker_follow_skin_btn"
    const val FONT_PICKER_APPLY_BTN = "font_picker_apply_btn"
    const val FONT_PICKER_CUSTOM_INPUT_LABEL = "font_picker_custom_input_label"
    const val FONT_PICKER_CUSTOM_INPUT_HINT = "font_picker_custom_input_hint"
    const val FONT_PICKER_CUSTOM_APPLY_BTN = "font_picker_custom_apply_btn"
    /**
     * There are six category keys, from ALL to MONO. Nothing here turns a category name into a
     * key, so a new category needs a new constant.
     */
    const val FONT_PICKER_CAT_ALL = "font_picker_cat_all"
    const val FONT_PICKER_CAT_SANS = "font_picker_cat_sans"
    const val FONT_PICKER_CAT_SERIF = "font_picker_cat_serif"
    const val FONT_PICKER_CAT_DISPLAY = "font_picker_cat_display"
    const val FONT_PICKER_CAT_HANDWRITING = "font_picker_cat_handwriting"
    const val FONT_PICKER_CAT_MONO = "font_picker_cat_mono"
    /**
     * There are four section keys (SYSTEM, GOOGLE, SKINS and CUSTOM) and three badge keys (SYSTEM,
     * GOOGLE and SKIN). The section uses plural SKINS and the badge uses singular SKIN.
     */
    const val FONT_PICKER_SECTION_SYSTEM = "font_picker_section_system"
    const val FONT_PICKER_SECTION_GOOGLE = "font_picker_section_google"
    const val FONT_PICKER_SECTION_SKINS = "font_picker_section_skins"
    const val FONT_PICKER_SECTION_CUSTOM = "font_picker_section_custom"
    const val FONT_PICKER_CURRENTLY_APPLIED = "font_picker_currently_applied"
    const val FONT_PICKER_BADGE_SYSTEM = "font_picker_badge_system"
    const val FONT_PICKER_BADGE_GOOGLE = "font_picker_badge_google"
    const val FONT_PICKER_BADGE_SKIN = "font_picker_badge_skin"
    const val FONT_PICKER_NO_RESULTS_TITLE = "font_picker_no_results_title"
    const val FONT_PICKER_NO_RESULTS_HINT = "font_picker_no_results_hint"
    /**
     * TRY_GOOGLE_FONT_FMT and CUSTOM_SUCCESS_FMT are format keys. The custom-input flow also has a
     * LOADING key and two error keys, NOT_FOUND and NETWORK.
     */
    const val FONT_PICKER_TRY_GOOGLE_FONT_FMT = "font_picker_try_google_font_fmt"
    const val FONT_PICKER_CUSTOM_LOADING = "font_picker_custom_loading"
    const val FONT_PICKER_CUSTOM_SUCCESS_FMT = "font_picker_custom_success_fmt"
    const val FONT_PICKER_CUSTOM_ERROR_NOT_FOUND = "font_picker_custom_error_not_found"
    const val FONT_PICKER_CUSTOM_ERROR_NETWORK = "font_picker_custom_error_network"
    /**
     * Applying a font has two targets, GENERAL and TITLE, and each target has APPLY_, APPLIED_,
     * TARGET_ and RESET_..._BTN keys. RESET_ALL_BTN is a third reset label.
     */
    const val FONT_PICKER_APPLY_GENERAL = "font_picker_apply_general"
    const val FONT_PICKER_APPLY_TITLE = "font_picker_apply_title"
    const val FONT_PICKER_APPLIED_GENERAL = "font_picker_applied_general"
    const val FONT_PICKER_APPLIED_TITLE = "font_picker_applied_title"
    const val FONT_PICKER_TARGET_GENERAL = "font_picker_target_general"
    const val FONT_PICKER_TARGET_TITLE = "font_picker_target_title"
    const val FONT_PICKER_RESET_GENERAL_BTN = "font_picker_reset_general_btn"
    const val FONT_PICKER_RESET_TITLE_BTN = "font_picker_reset_title_btn"
    const val FONT_PICKER_RESET_ALL_BTN = "font_picker_reset_all_btn"
    const val FONT_PICKER_RESET_TO_SKIN = "font_picker_reset_to_skin"
    const val FONT_PICKER_GENERAL_FMT = "font_picker_general_fmt"
    const val FONT_PICKER_TITLE_FMT = "font_picker_title_fmt"
    const val SKIN_IMPORT_TITLE = "skin_import_title"
    const val SKIN_IMPORT_MESSAGE = "skin_import_message"
    /**
     * Skin gallery connection errors use a TITLE and MESSAGE pair. The gallery's _CD keys for
     * error, empty, preview, no preview, rating and downloads are separate entries.
     */
    const val SKIN_GALLERY_ERROR_CD = "skin_gallery_error_cd"
    const val SKIN_GALLERY_CONNECT_ERROR_TITLE = "skin_gallery_connect_error_title"
    const val SKIN_GALLERY_CONNECT_ERROR_MESSAGE = "skin_gallery_connect_error_message"
    const val SKIN_GALLERY_EMPTY_CD = "skin_gallery_empty_cd"
    const val SKIN_GALLERY_NO_SKINS = "skin_gallery_no_skins"
    const val SKIN_GALLERY_PREVIEW_CD = "skin_gallery_preview_cd"
    const val SKIN_GALLERY_NO_PREVIEW_CD = "skin_gallery_no_preview_cd"
    const val SKIN_GALLERY_RATING_CD = "skin_gallery_rating_cd"
    const val SKIN_GALLERY_DOWNLOADS_CD = "skin_gallery_downloads_cd"
    const val SKIN_IMPORT_FAILED = "skin_import_failed"
    const val SKIN_EXPORT_TITLE = "skin_export_title"
    const val SKIN_EXPORT_MESSAGE = "skin_export_message"
    /**
     * The browser variants SKIN_DELETE_TITLE_BROWSER and SKIN_DELETE_MESSAGE_BROWSER put the
     * qualifier at the end, unlike the DELETE_SKIN_* keys above. Searching for one pattern misses
     * the other.
     */
    const val SKIN_DELETE_TITLE_BROWSER = "skin_delete_title_browser"
    const val SKIN_DELETE_MESSAGE_BROWSER = "skin_delete_message_browser"
    const val SKIN_PREVIEW_TITLE = "skin_preview_title"
    /**
     * Player keys begin here without a heading. They continue in a second Player block further
     * down and under Player Overlays / CDs.
     */
    const val PLAYER_TITLE = "player_title"
    const val PLAYER_CAST_AUDIO = "player_cast_audio"
    const val PLAYER_NOW_PLAYING = "player_now_playing"
    const val PLAYER_QUEUE = "player_queue"
    const val PLAYER_SPEED = "player_speed"
    const val PLAYER_TIMER = "player_timer"
    /**
     * Hiding and showing the navigation tabs use two keys. The side choice uses NAVIGATION_LEFT,
     * NAVIGATION_RIGHT and NAVIGATION_HIDE.
     */
    const val PLAYER_HIDE_NAV_TABS = "player_hide_nav_tabs"
    const val PLAYER_SHOW_NAV_TABS = "player_show_nav_tabs"
    const val PLAYER_NAVIGATION_LEFT = "player_navigation_left"
    const val PLAYER_NAVIGATION_RIGHT = "player_navigation_right"
    const val PLAYER_NAVIGATION_HIDE = "player_navigation_hide"
    /**
     * Leaving drive mode has three separate keys: PLAYER_EXIT_DRIVE_MODE here, DRIVE_MODE_EXIT in
     * the Drive Mode block, and SKIN_EDITOR_MENU_EXIT_DRIVE_MODE in the editor.
     */
    const val PLAYER_ENTER_DRIVE_MODE = "player_enter_drive_mode"
    const val PLAYER_EXIT_DRIVE_MODE = "player_exit_drive_mode"
    const val PLAYER_TIME_LEFT = "player_time_left"
    /**
     * The empty player has four keys: PLAYER_NO_BOOK, PLAYER_NO_BOOK_TITLE,
     * PLAYER_NO_BOOK_WITH_BROWSE and PLAYER_NO_BOOK_WITHOUT_BROWSE. The last two are both fixed
     * strings; the caller chooses between them.
     */
    const val PLAYER_NO_BOOK = "player_no_book"
    const val PLAYER_SELECT_BOOK = "player_select_book"
    /**
     * PLAYER_SLEEP_TIMER and PLAYER_TIMER are two keys, as are PLAYER_PLAYBACK_SPEED and
     * PLAYER_SPEED. A caller gets only the text of the exact key it names.
     */
    const val PLAYER_SLEEP_TIMER = "player_sleep_timer"
    const val PLAYER_PLAYBACK_SPEED = "player_playback_speed"
    const val PLAYER_BOOK_DETAILS = "player_book_details"
    const val PLAYER_HISTORY_BOOKMARKS = "player_history_bookmarks"
    /**
     * Reroll has one key for the skin and one for the colors.
     */
    const val PLAYER_REROLL_SKIN = "player_reroll_skin"
    const val PLAYER_REROLL_COLORS = "player_reroll_colors"
    /**
     * Queue create, edit and delete each have their own title key. QUEUE_CREATE,
     * QUEUE_CREATE_SINGLE and QUEUE_SAVE are three different action labels.
     */
    const val QUEUE_CREATE_TITLE = "queue_create_title"
    const val QUEUE_NAME = "queue_name"
    const val QUEUE_CREATE = "queue_create"
    const val QUEUE_DELETE_TITLE = "queue_delete_title"
    const val QUEUE_DELETE_MESSAGE = "queue_delete_message"
    const val QUEUE_EDIT_TITLE = "queue_edit_title"
    const val QUEUE_SAVE = "queue_save"
    /**
     * QUEUE_LIST_TITLE, QUEUE_MANAGE_TITLE and QUEUE_MANAGER_TITLE are three separate title keys.
     */
    const val QUEUE_LIST_TITLE = "queue_list_title"
    const val QUEUE_NEW = "queue_new"
    const val QUEUE_CLOSE = "queue_close"
    const val QUEUE_MANAGE_TITLE = "queue_manage_title"
    const val QUEUE_EMPTY_SUBTITLE = "queue_empty_subtitle"
    const val QUEUE_ACTIVE_SUBTITLE = "queue_active_subtitle"
    const val QUEUE_CLEAR = "queue_clear"
    const val QUEUE_CREATE_SINGLE = "queue_create_single"
    const val QUEUE_DONE = "queue_done"
    const val QUEUE_CURRENT_BOOKS = "queue_current_books"
    const val QUEUE_COUNT = "queue_count"
    const val QUEUE_NOW_PLAYING = "queue_now_playing"
    const val QUEUE_PLAY_NOW = "queue_play_now"
    const val QUEUE_REMOVE = "queue_remove"
    const val QUEUE_EMPTY_TITLE = "queue_empty_title"
    const val QUEUE_EMPTY_MESSAGE = "queue_empty_message"
    const val QUEUE_EMPTY_ADD = "queue_empty_add"
    const val QUEUE_ADD_BOOK = "queue_add_book"
    const val QUEUE_CANCEL_ADD = "queue_cancel_add"
    const val QUEUE_START_ADD = "queue_start_add"
    const val QUEUE_SELECT_BOOK = "queue_select_book"
    const val QUEUE_ADD_CONFIRM = "queue_add_confirm"
    /**
     * The QUEUE_MANAGER_ keys form their own set. QUEUE_REMOVE above is a separate entry from
     * QUEUE_MANAGER_REMOVE.
     */
    const val QUEUE_MANAGER_TITLE = "queue_manager_title"
    const val QUEUE_MANAGER_EMPTY = "queue_manager_empty"
    const val QUEUE_MANAGER_MOVE_UP = "queue_manager_move_up"
    const val QUEUE_MANAGER_MOVE_DOWN = "queue_manager_move_down"
    const val QUEUE_MANAGER_REMOVE = "queue_manager_remove"
    const val QUEUE_MANAGER_UNKNOWN_TITLE = "queue_manager_unknown_title"
    const val QUEUE_MANAGER_UNKNOWN_AUTHOR = "queue_manager_unknown_author"
    /**
     * The add-recommendation dialog labels here (title, author and note) have twins in
     * PLAYLIST_DETAIL_TITLE_LABEL, PLAYLIST_DETAIL_AUTHOR_LABEL and PLAYLIST_DETAIL_NOTE_LABEL.
     * Changing one set does not change the other.
     */
    const val QUEUE_MANAGER_ADD_RECOMMENDATION = "queue_manager_add_recommendation"
    const val QUEUE_MANAGER_CHIP_RECOMMENDATION = "queue_manager_chip_recommendation"
    const val QUEUE_MANAGER_CHIP_NOT_IN_LIBRARY = "queue_manager_chip_not_in_library"
    const val QUEUE_MANAGER_DIALOG_TITLE_LABEL = "queue_manager_dialog_title_label"
    const val QUEUE_MANAGER_DIALOG_AUTHOR_LABEL = "queue_manager_dialog_author_label"
    const val QUEUE_MANAGER_DIALOG_NOTE_LABEL = "queue_manager_dialog_note_label"
    /**
     * More SETTINGS_ keys follow the queue keys with no heading. SETTINGS_SLEEP_TIMER is distinct
     * from PLAYER_SLEEP_TIMER and SETTINGS_SLEEP_TIMER_DEFAULT.
     */
    const val SETTINGS_TEST_DOWNLOAD = "settings_test_download"
    const val SETTINGS_THEME = "settings_theme"
    const val SETTINGS_SLEEP_TIMER = "settings_sleep_timer"
    const val SETTINGS_MINUTES = "settings_minutes"
    const val SETTINGS_OPEN_LOCATION = "settings_open_location"
    const val SETTINGS_SELECT_LOCATION = "settings_select_location"
    /**
     * SETTINGS_COLOR_PALETTE and SETTINGS_MANAGE_PALETTES are separate from
     * SETTINGS_CUSTOM_PALETTE and from the PALETTE_* keys.
     */
    const val SETTINGS_COLOR_PALETTE = "settings_color_palette"
    const val SETTINGS_MANAGE_PALETTES = "settings_manage_palettes"
    const val SETTINGS_OVERLAY_DIRECTION = "settings_overlay_direction"
    const val SETTINGS_PLAYER_STYLE = "settings_player_style"
    /**
     * SETTINGS_COVER_DISPLAY and SETTINGS_COVER_SIZE are headings. Their options are the
     * SETTINGS_COVER_MODE_* and SETTINGS_COVER_SIZE_* keys near the presets.
     */
    const val SETTINGS_COVER_DISPLAY = "settings_cover_display"
    const val SETTINGS_COVER_SIZE = "settings_cover_size"
    const val SETTINGS_BACKGROUND_OVERLAY = "settings_background_overlay"
    /**
     * The two series automation toggles, auto-download and auto-continue, each have a _DESC key.
     */
    const val SETTINGS_AUTO_DOWNLOAD_SERIES = "settings_auto_download_series"
    const val SETTINGS_AUTO_DOWNLOAD_SERIES_DESC = "settings_auto_download_series_desc"
    const val SETTINGS_AUTO_CONTINUE_SERIES = "settings_auto_continue_series"
    const val SETTINGS_AUTO_CONTINUE_SERIES_DESC = "settings_auto_continue_series_desc"
    /**
     * CUSTOMIZER_ keys come in two runs: these color and hex labels, and a longer Customizer
     * screen block where CUSTOMIZER_COLOR_* keys pair with _DESC keys.
     */
    const val CUSTOMIZER_TITLE = "customizer_title"
    const val CUSTOMIZER_PRIMARY = "customizer_primary"
    const val CUSTOMIZER_SECONDARY = "customizer_secondary"
    const val CUSTOMIZER_BACKGROUND = "customizer_background"
    const val CUSTOMIZER_SURFACE = "customizer_surface"
    const val CUSTOMIZER_TEXT = "customizer_text"

    const val CUSTOMIZER_ACCENT = "customizer_accent"
    const val CUSTOMIZER_RESET = "customizer_reset"
    const val CUSTOMIZER_SAVE = "customizer_save"
    const val CUSTOMIZER_EDIT_COLOR = "customizer_edit_color"
    /**
     * Hex entry uses ENTER_HEX, HEX_CODE and HEX_PLACEHOLDER here, CUSTOMIZER_HEX later, and
     * PALETTE_HEX_CODE and PALETTE_HEX_PLACEHOLDER for palettes. None of them holds a color value.
     */
    const val CUSTOMIZER_ENTER_HEX = "customizer_enter_hex"
    const val CUSTOMIZER_HEX_CODE = "customizer_hex_code"
    const val CUSTOMIZER_HEX_PLACEHOLDER = "customizer_hex_placeholder"
    /**
     * SAVE_THEME, ENTER_NAME and THEME_NAME are three keys separate from CUSTOMIZER_SAVE.
     */
    const val CUSTOMIZER_SAVE_THEME = "customizer_save_theme"
    const val CUSTOMIZER_ENTER_NAME = "customizer_enter_name"
    const val CUSTOMIZER_THEME_NAME = "customizer_theme_name"
    const val CUSTOMIZER_PREVIEW = "customizer_preview"

    /**
     * These palette keys and the Palette dialog block near the end share a prefix.
     * PALETTE_PREVIEW_SAMPLE and PALETTE_SAMPLE_TEXT are two different entries.
     */
    const val PALETTE_CREATE_NEW = "palette_create_new"
    const val PALETTE_EDIT = "palette_edit"
    const val PALETTE_DELETE = "palette_delete"
    const val PALETTE_NAME = "palette_name"
    const val PALETTE_SAVE = "palette_save"
    const val PALETTE_PREVIEW_SAMPLE = "palette_preview_sample"
    const val PALETTE_HEX_CODE = "palette_hex_code"
    const val PALETTE_HEX_PLACEHOLDER = "palette_hex_placeholder"

    /**
     * The sleep timer, rewind seconds and forward seconds defaults are labels only; the amounts
     * they describe are not stored in this object.
     */
    const val SETTINGS_SLEEP_TIMER_DEFAULT = "settings_sleep_timer_default"
    const val SETTINGS_REWIND_SECONDS = "settings_rewind_seconds"
    const val SETTINGS_FORWARD_SECONDS = "settings_forward_seconds"

    /**
     * LIBRARY_ALL_BOOKS, LIBRARY_RECENT and LIBRARY_FAVORITES are separate from
     * BROWSE_SAVED_FAVORITES and BROWSE_NO_FAVORITES.
     */
    const val LIBRARY_ALL_BOOKS = "library_all_books"
    const val LIBRARY_RECENT = "library_recent"
    const val LIBRARY_FAVORITES = "library_favorites"
    const val LIBRARY_FILTER = "library_filter"
    const val LIBRARY_FILTER_BY = "library_filter_by"
    /**
     * There are five filter values: ALL, READING, FINISHED, NOT_STARTED and DOWNLOADS. A new
     * filter value needs a new constant.
     */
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
    /**
     * Library search has hint, results and no-results keys plus three action keys. SEARCH_HINT and
     * BROWSE_SEARCH_BOOKS_HINT are separate entries.
     */
    const val LIBRARY_SEARCH_RESULTS = "library_search_results"
    const val LIBRARY_SEARCH_NO_RESULTS = "library_search_no_results"
    const val LIBRARY_SEARCH_OPEN = "library_search_open"
    const val LIBRARY_SEARCH_CLEAR = "library_search_clear"
    const val LIBRARY_SEARCH_APPLY = "library_search_apply"
    const val LIBRARY_SORT_BY = "library_sort_by"
    const val LIBRARY_SORT_ORDER = "library_sort_order"
    /**
     * There are five sort fields: TITLE, AUTHOR, SERIES, DOWNLOAD_DATE and PROGRESS. They are
     * distinct from the thirteen BROWSE_SORT_* options.
     */
    const val LIBRARY_SORT_BY_TITLE = "library_sort_by_title"
    const val LIBRARY_SORT_BY_AUTHOR = "library_sort_by_author"
    const val LIBRARY_SORT_BY_SERIES = "library_sort_by_series"
    const val LIBRARY_SORT_BY_DOWNLOAD_DATE = "library_sort_by_download_date"
    const val LIBRARY_SORT_BY_PROGRESS = "library_sort_by_progress"
    /**
     * LIBRARY_SORT_DIRECTION_TOGGLE here and LIBRARY_SORT_TOGGLE_DIRECTION_CD near the end differ
     * in word order and suffix. Searching for one name does not find the other.
     */
    const val LIBRARY_SORT_DIRECTION_TOGGLE = "library_sort_direction_toggle"
    /**
     * There are three mark actions here, and a second set in LIBRARY_MENU_MARK_READING, _FINISHED
     * and _NOT_STARTED with LIBRARY_MENU_MARKED_AS. STATS_MARK_UNSTARTED uses yet another word.
     * The sets are independent.
     */
    const val LIBRARY_MARK_FINISHED = "library_mark_finished"
    const val LIBRARY_MARK_READING = "library_mark_reading"
    const val LIBRARY_MARK_NOT_STARTED = "library_mark_not_started"
    /**
     * Fix-match keys live in four places: LIBRARY_FIX_MATCH_* here, LIBRARY_MENU_FIX_MATCH,
     * BOOK_DETAILS_FIX_MATCH with its _CD key, and the FIX_MATCH_* dialog block.
     */
    const val LIBRARY_FIX_MATCH = "library_fix_match"
    const val LIBRARY_FIX_MATCH_TITLE = "library_fix_match_title"
    const val LIBRARY_FIX_MATCH_MESSAGE = "library_fix_match_message"
    const val LIBRARY_FIX_MATCH_SEARCH_HINT = "library_fix_match_search_hint"
    const val LIBRARY_FIX_MATCH_NO_RESULTS = "library_fix_match_no_results"
    /**
     * LIBRARY_FIX_MATCH_DISMISS and _DISMISS_CONFIRM are separate. Both are distinct from the
     * generic DISMISS and from FIX_MATCH_DISMISS_BUTTON.
     */
    const val LIBRARY_FIX_MATCH_DISMISS = "library_fix_match_dismiss"
    const val LIBRARY_FIX_MATCH_DISMISS_CONFIRM = "library_fix_match_dismiss_confirm"
    const val LIBRARY_FIX_MATCH_SUCCESS = "library_fix_match_success"
    const val LIBRARY_LOCAL_BOOKS = "library_local_books"
    const val LIBRARY_BOOKS_TITLE = "library_books_title"
    const val LIBRARY_SEARCH_CD = "library_search_cd"
    const val LIBRARY_SORT_CD = "library_sort_cd"
    /**
     * LIST_VIEW and GRID_VIEW name the modes, and VIEW_MODE_SWITCH_TO_LIST and
     * VIEW_MODE_SWITCH_TO_GRID name the switch action. The two pairs are independent entries.
     */
    const val LIBRARY_LIST_VIEW = "library_list_view"
    const val LIBRARY_GRID_VIEW = "library_grid_view"
    const val VIEW_MODE_SWITCH_TO_LIST = "view_mode_switch_to_list"
    const val VIEW_MODE_SWITCH_TO_GRID = "view_mode_switch_to_grid"
    /**
     * GENRE_SORT_CD has no LIBRARY_ prefix even though it sits in the library block.
     */
    const val GENRE_SORT_CD = "genre_sort_cd"

    // Discovery / "Surprise me" and its empty-state message.
    const val DISCOVERY_SURPRISE_ME = "discovery_surprise_me"
    /**
     * The surprise-me action has a second key for its empty case.
     */
    const val DISCOVERY_SURPRISE_ME_EMPTY = "discovery_surprise_me_empty"

    // Personal Discovery shelf detail page
    const val DISCOVERY_SHELF_DETAIL_TITLE = "discovery_shelf_detail_title"

    // My Tag Filters screen
    const val TAG_FILTERS_TITLE = "tag_filters_title"
    /**
     * In the tag filter screen, the two modes REQUIRE and BAN parallel BROWSE_FILTER_REQUIRED and
     * BROWSE_FILTER_BANNED, which are separate entries.
     */
    const val TAG_FILTERS_ROW_SUBTITLE = "tag_filters_row_subtitle"
    const val TAG_FILTERS_EMPTY = "tag_filters_empty"
    const val TAG_FILTERS_ADD_CD = "tag_filters_add_cd"
    const val TAG_FILTERS_ADD_TITLE = "tag_filters_add_title"
    const val TAG_FILTERS_TAG_LABEL = "tag_filters_tag_label"
    const val TAG_FILTERS_MODE_REQUIRE = "tag_filters_mode_require"
    const val TAG_FILTERS_MODE_BAN = "tag_filters_mode_ban"
    /**
     * LOCKED_BY_ADMIN and REMOVE_LOCKED_ERROR cover the locked case. ADMIN_TAG_FILTERS_TITLE, just
     * below, is the only key under its heading.
     */
    const val TAG_FILTERS_LOCKED_BY_ADMIN = "tag_filters_locked_by_admin"
    const val TAG_FILTERS_REMOVE_LOCKED_ERROR = "tag_filters_remove_locked_error"
    const val TAG_FILTERS_DELETE_CD = "tag_filters_delete_cd"

    // Admin Tag Filters screen
    const val ADMIN_TAG_FILTERS_TITLE = "admin_tag_filters_title"

    // Library FAB and selection mode
    const val LIBRARY_MORE_OPTIONS = "library_more_options"
    /**
     * The FAB menu entries (play queue, playlists, goals, pin in progress, fix missing matches and
     * select books) are labels only; nothing here links them to actions.
     */
    const val LIBRARY_PLAY_QUEUE = "library_play_queue"
    const val LIBRARY_PLAYLISTS = "library_playlists"
    const val LIBRARY_GOALS = "library_goals"
    const val LIBRARY_PIN_IN_PROGRESS = "library_pin_in_progress"
    const val LIBRARY_FIX_MISSING_MATCHES = "library_fix_missing_matches"
    const val LIBRARY_SELECT_BOOKS = "library_select_books"
    /**
     * LIBRARY_SELECTED_COUNT is one key for a count. SKIN_EDITOR_SELECTION_COUNT is separate.
     */
    const val LIBRARY_SELECTED_COUNT = "library_selected_count"
    const val LIBRARY_SELECT_ALL = "library_select_all"
    const val LIBRARY_CLEAR_SELECTION = "library_clear_selection"
    /**
     * LIBRARY_CLEAR_SELECTION and LIBRARY_UNSELECT are two keys, and SKIN_EDITOR_UNSELECT is a
     * third.
     */
    const val LIBRARY_UNSELECT = "library_unselect"
    const val LIBRARY_ADD_TO_PLAYLIST = "library_add_to_playlist"
    const val LIBRARY_ADDED_TO_PLAYLIST = "library_added_to_playlist"
    const val LIBRARY_SELECT_PLAYLIST = "library_select_playlist"
    const val LIBRARY_NO_PLAYLISTS = "library_no_playlists"
    /**
     * NO_PLAYLISTS and NO_PLAYLIST_ELIGIBLE_BOOKS are two empty cases. SEARCH_NO_PLAYLISTS,
     * BOOK_LIST_NO_PLAYLISTS, BOOK_DETAILS_NO_PLAYLISTS and LIBRARY_NO_PLAYLISTS are four separate
     * keys.
     */
    const val LIBRARY_NO_PLAYLIST_ELIGIBLE_BOOKS = "library_no_playlist_eligible_books"
    const val LIBRARY_DELETE_BOOKS = "library_delete_books"
    /**
     * Deleting selected books has the _SINGULAR keys here and the unsuffixed
     * LIBRARY_DELETE_SELECTED_TITLE and _MESSAGE in the menu block. The object holds no plural
     * rule, so the caller chooses between them.
     */
    const val LIBRARY_DELETE_SELECTED_TITLE_SINGULAR = "library_delete_selected_title_singular"
    const val LIBRARY_DELETE_SELECTED_MESSAGE_SINGULAR = "library_delete_selected_message_singular"

    // Bulk fix-missing-matches overlay
    const val LIBRARY_PROCESSING_BOOKS = "library_processing_books"
    /**
     * The bulk overlay uses PROCESSING_BOOKS, BOOKS_COUNT, ETA and SCANNING. LIBRARY_ETA differs
     * from DOWNLOAD_ETA_FMT and DOWNLOAD_ETA_NONE.
     */
    const val LIBRARY_BOOKS_COUNT = "library_books_count"
    const val LIBRARY_ETA = "library_eta"
    const val LIBRARY_SCANNING = "library_scanning"

    // Full-screen local-library loading indicator
    const val LIBRARY_LOADING_LIBRARY = "library_loading_library"

    /**
     * Context-menu keys carry LIBRARY_MENU_. After LIBRARY_MENU_SYNC_FIX_ERROR, the progress keys
     * drop MENU_ and use LIBRARY_SYNC_FIX_.
     */
    const val LIBRARY_MENU_MARK_READING = "library_menu_mark_reading"
    const val LIBRARY_MENU_MARK_FINISHED = "library_menu_mark_finished"
    const val LIBRARY_MENU_MARK_NOT_STARTED = "library_menu_mark_not_started"
    /**
     * MARKED_AS is the result key after a mark action. ADD_TO_QUEUE and ADDED_TO_QUEUE follow the
     * same pattern of one key for the action and one for the result.
     */
    const val LIBRARY_MENU_MARKED_AS = "library_menu_marked_as"
    const val LIBRARY_MENU_ADD_TO_QUEUE = "library_menu_add_to_queue"
    const val LIBRARY_MENU_ADDED_TO_QUEUE = "library_menu_added_to_queue"
    const val LIBRARY_MENU_VIEW_DETAILS = "library_menu_view_details"
    const val LIBRARY_MENU_FIX_MATCH = "library_menu_fix_match"
    /**
     * Resync uses RESYNC_METADATA for the action, then RESYNCING, RESYNCED and RESYNC_ERROR.
     * NO_DOWNLOAD_PATH is a separate message.
     */
    const val LIBRARY_MENU_RESYNC_METADATA = "library_menu_resync_metadata"
    const val LIBRARY_MENU_RESYNCING = "library_menu_resyncing"
    const val LIBRARY_MENU_RESYNCED = "library_menu_resynced"
    const val LIBRARY_MENU_NO_DOWNLOAD_PATH = "library_menu_no_download_path"
    const val LIBRARY_MENU_RESYNC_ERROR = "library_menu_resync_error"
    /**
     * Sync progress has SYNC_PROGRESS for the entry, and SYNC_FIX, SYNC_FIX_STARTED and
     * SYNC_FIX_ERROR for the repair action.
     */
    const val LIBRARY_MENU_SYNC_PROGRESS = "library_menu_sync_progress"
    const val LIBRARY_MENU_SYNC_FIX = "library_menu_sync_fix"
    const val LIBRARY_MENU_SYNC_FIX_STARTED = "library_menu_sync_fix_started"
    const val LIBRARY_MENU_SYNC_FIX_ERROR = "library_menu_sync_fix_error"
    /**
     * There are six progress keys from VERIFYING to CANCELLED. Their order here means nothing to
     * the code; callers name each one directly.
     */
    const val LIBRARY_SYNC_FIX_VERIFYING = "library_sync_fix_verifying"
    const val LIBRARY_SYNC_FIX_SYNCING = "library_sync_fix_syncing"
    const val LIBRARY_SYNC_FIX_CHECKED = "library_sync_fix_checked"
    const val LIBRARY_SYNC_FIX_REPAIRING = "library_sync_fix_repairing"
    const val LIBRARY_SYNC_FIX_COMPLETE = "library_sync_fix_complete"
    const val LIBRARY_SYNC_FIX_CANCELLED = "library_sync_fix_cancelled"
    /**
     * LIBRARY_MENU_FIND_COVER and LIBRARY_MENU_DELETE_BOOK differ from
     * BOOK_DETAILS_FIND_COVER_IMAGE and BOOK_DETAILS_DELETE_BOOK.
     */
    const val LIBRARY_MENU_FIND_COVER = "library_menu_find_cover"
    const val LIBRARY_MENU_DELETE_BOOK = "library_menu_delete_book"
    const val LIBRARY_DELETE_SELECTED_TITLE = "library_delete_selected_title"
    const val LIBRARY_DELETE_SELECTED_MESSAGE = "library_delete_selected_message"

    // Combine Books
    const val LIBRARY_MENU_COMBINE_BOOKS = "library_menu_combine_books"
    /**
     * The combine dialog has a title and four field labels (TITLE, AUTHOR, SERIES and
     * SERIES_NUMBER), then CONFIRM, SUCCESS and ERROR.
     */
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
     * Two undo paths have their own keys: LIBRARY_MENU_UNCOMBINE with UNCOMBINE_SUCCESS and
     * _ERROR, and LIBRARY_MENU_UNDO_SPLIT with UNDO_SPLIT_SUCCESS and _ERROR.
     */
    const val LIBRARY_MENU_UNCOMBINE = "library_menu_uncombine"
    const val LIBRARY_UNCOMBINE_SUCCESS = "library_uncombine_success"
    const val LIBRARY_UNCOMBINE_ERROR = "library_uncombine_error"
    const val LIBRARY_MENU_UNDO_SPLIT = "library_menu_undo_split"
    const val LIBRARY_UNDO_SPLIT_SUCCESS = "library_undo_split_success"
    const val LIBRARY_UNDO_SPLIT_ERROR = "library_undo_split_error"

    // Custom Split Book
    const val SPLIT_BOOK_TITLE = "split_book_title"
    /**
     * The custom split uses group labels, add group, move to previous or next group, and confirm.
     * SPLIT_BOOK_NEW_BOOK_TITLE, near the end of the object, has the same prefix.
     */
    const val SPLIT_BOOK_GROUP_LABEL = "split_book_group_label"
    const val SPLIT_BOOK_GROUP_TITLE_LABEL = "split_book_group_title_label"
    const val SPLIT_BOOK_ADD_GROUP = "split_book_add_group"
    const val SPLIT_BOOK_MOVE_TO_PREVIOUS_GROUP = "split_book_move_to_previous_group"
    const val SPLIT_BOOK_MOVE_TO_NEXT_GROUP = "split_book_move_to_next_group"
    const val SPLIT_BOOK_CONFIRM = "split_book_confirm"
    /**
     * NOT_ENOUGH_FILES is a precondition message; SUCCESS and ERROR close the flow.
     */
    const val SPLIT_BOOK_NOT_ENOUGH_FILES = "split_book_not_enough_files"
    const val SPLIT_BOOK_SUCCESS = "split_book_success"
    const val SPLIT_BOOK_ERROR = "split_book_error"
    /**
     * From LIBRARY_LINKED_BOOK to LIBRARY_DELETE_FAILED, the keys are result messages for several
     * library actions and have no heading of their own.
     */
    const val LIBRARY_LINKED_BOOK = "library_linked_book"
    const val LIBRARY_DISMISSED_MATCH = "library_dismissed_match"
    const val LIBRARY_MATCH_APPLIED = "library_match_applied"
    const val LIBRARY_COVER_SAVED = "library_cover_saved"
    const val LIBRARY_NO_COVER_ON_SERVER = "library_no_cover_on_server"
    const val LIBRARY_COVER_DOWNLOAD_FAILED = "library_cover_download_failed"
    const val LIBRARY_UPDATED_BOOK = "library_updated_book"
    const val LIBRARY_DELETE_FAILED = "library_delete_failed"

    /**
     * BROWSE_TITLE through BROWSE_NEW_RELEASES are separate from BROWSE_TOPBAR_TITLE and
     * BROWSE_SERIES_TITLE later.
     */
    const val BROWSE_TITLE = "browse_title"
    const val BROWSE_GENRES = "browse_genres"
    const val BROWSE_AUTHORS = "browse_authors"
    const val BROWSE_SERIES = "browse_series"
    const val BROWSE_NEW_RELEASES = "browse_new_releases"

    /**
     * SEARCH_NO_RESULTS and SEARCH_NO_RESULTS_WITH_QUERY are two entries, one named for the case
     * with a query. SEARCH_NO_BOOKS is a third.
     */
    const val SEARCH_TITLE = "search_title"
    const val SEARCH_HINT = "search_hint"
    const val SEARCH_NO_RESULTS = "search_no_results"
    const val SEARCH_RESULTS = "search_results"
    const val SEARCH_MORE_OPTIONS_CD = "search_more_options_cd"
    const val SEARCH_SELECT_RANDOM = "search_select_random"
    const val SEARCH_NO_BOOKS = "search_no_books"
    const val SEARCH_NO_RESULTS_WITH_QUERY = "search_no_results_with_query"
    /**
     * SEARCH_QUEUED_WIFI, SEARCH_STARTED_DOWNLOAD and SEARCH_FAILED_DOWNLOAD are search-screen
     * outcomes. DOWNLOAD_STATUS_QUEUED_WIFI is a separate key.
     */
    const val SEARCH_QUEUED_WIFI = "search_queued_wifi"
    const val SEARCH_STARTED_DOWNLOAD = "search_started_download"
    const val SEARCH_FAILED_DOWNLOAD = "search_failed_download"
    const val SEARCH_EMPTY_STATE = "search_empty_state"
    const val SEARCH_TAG_BOOK = "search_tag_book"
    const val SEARCH_ADDED_TO_QUEUE = "search_added_to_queue"
    const val SEARCH_ADD_TO_QUEUE = "search_add_to_queue"
    /**
     * Search has its own playlist keys, including SEARCH_ADDED_TO_PLAYLIST_NAME. They are not
     * shared with BOOK_DETAILS_ADDED_TO_PLAYLIST_FMT or LIBRARY_ADDED_TO_PLAYLIST.
     */
    const val SEARCH_ADD_TO_PLAYLIST = "search_add_to_playlist"
    const val SEARCH_NO_PLAYLISTS = "search_no_playlists"
    const val SEARCH_ADDED_TO_PLAYLIST_NAME = "search_added_to_playlist_name"

    /**
     * PROFILE_STATS, PROFILE_ACHIEVEMENTS and PROFILE_SETTINGS are here. Later profile blocks add
     * the card, statistics, progress and sign-in keys.
     */
    const val PROFILE_TITLE = "profile_title"
    const val PROFILE_STATS = "profile_stats"
    const val PROFILE_ACHIEVEMENTS = "profile_achievements"
    const val PROFILE_SETTINGS = "profile_settings"

    /**
     * BADGES_TITLE and BADGES_SCREEN_TITLE are two title keys, and BADGES_PROGRESS and
     * BADGES_PROGRESS_LABEL are two progress keys.
     */
    const val BADGES_TITLE = "badges_title"
    const val BADGES_LOCKED = "badges_locked"
    const val BADGES_PROGRESS = "badges_progress"
    const val BADGES_UNLOCK = "badges_unlock"
    const val BADGES_SCREEN_TITLE = "badges_screen_title"
    const val BADGES_REFRESH_CD = "badges_refresh_cd"
    const val BADGES_EMPTY = "badges_empty"
    const val BADGES_EMPTY_SUB = "badges_empty_sub"
    /**
     * STATUS_EARNED and TIMES_EARNED are separate keys.
     */
    const val BADGES_STATUS_EARNED = "badges_status_earned"
    const val BADGES_TIMES_EARNED = "badges_times_earned"
    const val BADGES_PROGRESS_LABEL = "badges_progress_label"
    const val BADGES_ERROR_UNKNOWN = "badges_error_unknown"
    const val BADGES_ALL = "badges_all"
    const val BADGES_TOTAL = "badges_total"
    const val BADGES_POINTS_TOTAL = "badges_points_total"
    const val BADGES_RECENT = "badges_recent"
    const val BADGES_LATEST = "badges_latest"
    /**
     * BADGES_EARNED_TOAST is separate from BADGE_EARNED_TOAST_TITLE and
     * BADGE_TOAST_TIER_POINTS_FORMAT. The later two use singular BADGE_, so a search for BADGES_
     * misses them.
     */
    const val BADGES_EARNED_TOAST = "badges_earned_toast"


    // Badge sort options
    const val BADGES_SORT_PROGRESSION = "badges_sort_progression"
    /**
     * Badges have two sort options, PROGRESSION and RECENT.
     */
    const val BADGES_SORT_RECENT = "badges_sort_recent"

    // Badge detail screen
    const val BADGES_EARNED_ON_FMT = "badges_earned_on_fmt"
    /**
     * The badge detail screen uses two format keys, EARNED_ON_FMT and NEXT_IN_SERIES_FMT.
     */
    const val BADGES_NEXT_IN_SERIES_FMT = "badges_next_in_series_fmt"

    // Network Error
    const val NETWORK_ERROR_TITLE = "network_error_title"
    /**
     * The NETWORK_ERROR_ keys continue in a larger block near the end (problem title, tips, detail
     * labels and messages). TITLE, MESSAGE, RETRY, OFFLINE and TIMEOUT here are separate from
     * those.
     */
    const val NETWORK_ERROR_MESSAGE = "network_error_message"
    const val NETWORK_ERROR_RETRY = "network_error_retry"
    const val NETWORK_ERROR_OFFLINE = "network_error_offline"
    const val NETWORK_ERROR_TIMEOUT = "network_error_timeout"

    // Gallery
    const val GALLERY_TITLE = "gallery_title"

    // Skin Browser
    const val SKIN_BROWSER_DOWNLOADED = "skin_browser_downloaded"
    /**
     * SKIN_BROWSER_ keys are spread out: DOWNLOADED and COLORS_LOCKED here, TITLE earlier, and the
     * unapplied-selection and Skin Browser UX keys later.
     */
    const val SKIN_BROWSER_COLORS_LOCKED = "skin_browser_colors_locked"

    // Skin Editor
    const val SKIN_EDITOR_THEME_COLORS_CHANGEABLE = "skin_editor_theme_colors_changeable"

    // Skin Store
    const val SKIN_STORE_TITLE = "skin_store_title"
    /**
     * After the paid-unavailable key come SKIN_RULES_PACKAGED and its _LABEL variant, two separate
     * entries.
     */
    const val SKIN_STORE_PAID_UNAVAILABLE = "skin_store_paid_unavailable"
    const val SKIN_RULES_PACKAGED = "skin_rules_packaged"
    const val SKIN_RULES_PACKAGED_LABEL = "skin_rules_packaged_label"

    // Gallery Tabs
    const val GALLERY_FEATURED = "gallery_featured"
    /**
     * There are four gallery tabs: FEATURED, POPULAR, NEW and SEARCH. GALLERY_TITLE, just above,
     * is the only key under its heading.
     */
    const val GALLERY_POPULAR = "gallery_popular"
    const val GALLERY_NEW = "gallery_new"
    const val GALLERY_SEARCH = "gallery_search"

    // UI Configuration Modal
    const val UI_CONFIG_TITLE = "ui_config_title"
    /**
     * The UI_CONFIG_ keys cover a modal with several sub-headings. They share no entries with the
     * SETTINGS_ keys for similar options.
     */
    const val UI_CONFIG_LAYOUT = "ui_config_layout"
    const val UI_CONFIG_FONT_SIZE = "ui_config_font_size"
    const val UI_CONFIG_THEME_MODE = "ui_config_theme_mode"
    const val UI_CONFIG_ANIMATIONS = "ui_config_animations"
    const val UI_CONFIG_CUSTOM_STYLE_NAME = "ui_config_custom_style_name"
    const val UI_CONFIG_STYLE_NAME = "ui_config_style_name"
    const val UI_CONFIG_STYLE_NAME_PLACEHOLDER = "ui_config_style_name_placeholder"
    const val UI_CONFIG_LOAD_STYLE = "ui_config_load_style"

    // Cover Display
    const val UI_CONFIG_COVER_DISPLAY = "ui_config_cover_display"
    const val UI_CONFIG_DISPLAY_MODE = "ui_config_display_mode"
    /**
     * HIDDEN, NORMAL and FULL_BACKGROUND mirror SETTINGS_COVER_MODE_HIDDEN, _NORMAL and
     * _FULL_BACKGROUND later. The two sets are independent entries.
     */
    const val UI_CONFIG_HIDDEN = "ui_config_hidden"
    const val UI_CONFIG_NORMAL = "ui_config_normal"
    const val UI_CONFIG_FULL_BACKGROUND = "ui_config_full_background"

    // Title Bar
    const val UI_CONFIG_TITLE_BAR = "ui_config_title_bar"
    /**
     * The title bar has two toggles, SHOW_TITLE and SCROLL_TITLES.
     */
    const val UI_CONFIG_SHOW_TITLE = "ui_config_show_title"
    const val UI_CONFIG_SCROLL_TITLES = "ui_config_scroll_titles"

    // Voice Input
    const val UI_CONFIG_VOICE_INPUT = "ui_config_voice_input"
    /**
     * Voice input has three choices: LONG_PRESS, BUTTON and NONE.
     */
    const val UI_CONFIG_VOICE_INPUT_LONG_PRESS = "ui_config_voice_input_long_press"
    const val UI_CONFIG_VOICE_INPUT_BUTTON = "ui_config_voice_input_button"
    const val UI_CONFIG_VOICE_INPUT_NONE = "ui_config_voice_input_none"

    // Player Controls
    const val UI_CONFIG_PLAYER_CONTROLS = "ui_config_player_controls"
    /**
     * The progress display options are ABOVE_COVER, SHOW_PROGRESS_BAR, COMPACT_PROGRESS,
     * SHOW_CHAPTER and SHOW_TIME_REMAINING.
     */
    const val UI_CONFIG_PROGRESS_DISPLAY = "ui_config_progress_display"
    const val UI_CONFIG_PROGRESS_ABOVE_COVER = "ui_config_progress_above_cover"
    const val UI_CONFIG_SHOW_PROGRESS_BAR = "ui_config_show_progress_bar"
    const val UI_CONFIG_COMPACT_PROGRESS = "ui_config_compact_progress"
    const val UI_CONFIG_SHOW_CHAPTER = "ui_config_show_chapter"
    const val UI_CONFIG_SHOW_TIME_REMAINING = "ui_config_show_time_remaining"
    const val UI_CONFIG_CONTROL_BUTTONS = "ui_config_control_buttons"
    const val UI_CONFIG_SHOW_SPEED = "ui_config_show_speed"
    const val UI_CONFIG_SHOW_BOOKMARK = "ui_config_show_bookmark"
    const val UI_CONFIG_SECOND_ROW = "ui_config_second_row"
    const val UI_CONFIG_SKIP_CONTROLS = "ui_config_skip_controls"
    /**
     * The three skip toggles are named 10s, 1m and 10m. The durations appear only in the key
     * names; nothing here turns them into numbers.
     */
    const val UI_CONFIG_SHOW_SKIP_10S = "ui_config_show_skip_10s"
    const val UI_CONFIG_SHOW_SKIP_1M = "ui_config_show_skip_1m"
    const val UI_CONFIG_SHOW_SKIP_10M = "ui_config_show_skip_10m"

    // Navigation Settings
    const val UI_CONFIG_LANDSCAPE_NAV = "ui_config_landscape_nav"
    /**
     * The landscape and portrait navigation headings share the position keys LEFT_SIDE, RIGHT_SIDE
     * and BOTTOM.
     */
    const val UI_CONFIG_PORTRAIT_NAV = "ui_config_portrait_nav"
    const val UI_CONFIG_NAV_POSITION = "ui_config_nav_position"
    const val UI_CONFIG_LEFT_SIDE = "ui_config_left_side"
    const val UI_CONFIG_RIGHT_SIDE = "ui_config_right_side"
    const val UI_CONFIG_BOTTOM = "ui_config_bottom"
    const val UI_CONFIG_SHOW_TOP_BAR = "ui_config_show_top_bar"
    const val UI_CONFIG_SHOW = "ui_config_show"

    // Player Preview
    const val UI_CONFIG_ADDITIONAL = "ui_config_additional"
    /**
     * UI_CONFIG_SHOW_PROGRESS differs from UI_CONFIG_SHOW_PROGRESS_BAR above.
     */
    const val UI_CONFIG_SECONDARY_CONTROLS = "ui_config_secondary_controls"
    const val UI_CONFIG_SHOW_PROGRESS = "ui_config_show_progress"
    const val UI_CONFIG_CHAPTER_PROGRESS = "ui_config_chapter_progress"

    // Styling Options
    const val UI_CONFIG_LARGE_BUTTONS = "ui_config_large_buttons"
    /**
     * The three styling toggles are LARGE_BUTTONS, ROUNDED_CORNERS and COMPACT_LAYOUT.
     */
    const val UI_CONFIG_ROUNDED_CORNERS = "ui_config_rounded_corners"
    const val UI_CONFIG_COMPACT_LAYOUT = "ui_config_compact_layout"

    // API Server Configuration Modal
    const val API_SERVER_CONFIG_TITLE = "api_server_config_title"
    // API Settings Screen
    const val API_SETTINGS_TITLE = "api_settings_title"
    // Onboarding
    const val API_ONBOARDING_TEXT = "api_onboarding_text"
    /**
     * API onboarding has two text keys, a general one and a player one. These API_ keys are
     * separate from the CONFIG_ and BACKEND_ keys for similar setup.
     */
    const val API_ONBOARDING_TEXT_PLAYER = "api_onboarding_text_player"
    const val API_ENTER_URL = "api_enter_url"
    const val API_BASE_URL_LABEL = "api_base_url_label"
    /**
     * API_URL_EMPTY_ERROR is the only validation message in this group. Testing uses TEST_SERVER,
     * TESTING, VERIFIED and CONNECTION_FAILED, and API_NO_CHANGE is last.
     */
    const val API_URL_EMPTY_ERROR = "api_url_empty_error"
    const val API_RESET_DEFAULT = "api_reset_default"
    const val API_TEST_SERVER = "api_test_server"
    const val API_TESTING = "api_testing"
    const val API_VERIFIED = "api_verified"
    const val API_CONNECTION_FAILED = "api_connection_failed"
    const val API_NO_CHANGE = "api_no_change"

    // Player
    const val PLAYER_UPDATE_PLAYBACK_ORDER = "player_update_playback_order"
    const val PLAYER_MENU = "player_menu"
    /**
     * PLAYER_CHAPTER_NUMBER differs from HISTORY_DIALOG_CHAPTER_NUMBER and
     * SKIN_EDITOR_DATA_BINDING_CHAPTER_NUMBER.
     */
    const val PLAYER_CHAPTER_NUMBER = "player_chapter_number"
    const val PLAYER_THUMBS_DOWN = "player_thumbs_down"
    const val PLAYER_THUMBS_UP = "player_thumbs_up"
    /**
     * The book-finished keys start here with BOOK_NUMBER, PLAY and DOWNLOAD, and continue after
     * the badge keys at PLAYER_BOOK_FINISHED_TITLE.
     */
    const val PLAYER_BOOK_FINISHED_BOOK_NUMBER = "player_book_finished_book_number"
    const val PLAYER_BOOK_FINISHED_PLAY = "player_book_finished_play"
    const val PLAYER_BOOK_FINISHED_DOWNLOAD = "player_book_finished_download"
    const val PLAYER_LOADING_BOOK = "player_loading_book"
    const val PLAYER_NO_COVER_TITLE = "player_no_cover_title"
    const val PLAYER_NO_COVER_MESSAGE = "player_no_cover_message"
    const val PLAYER_SOURCE_ERROR = "player_source_error"
    /**
     * FILE_NOT_FOUND, FILES_MISSING and AUDIO_FILE_NOT_FOUND are three keys, and UNKNOWN and
     * GENERIC are two more. The object maps no error type to a key; callers pick one.
     */
    const val PLAYER_ERROR_FILE_NOT_FOUND = "player_error_file_not_found"
    const val PLAYER_ERROR_FILES_MISSING = "player_error_files_missing"
    const val PLAYER_ERROR_UNSUPPORTED_FORMAT = "player_error_unsupported_format"
    const val PLAYER_ERROR_PLAYBACK = "player_error_playback"
    const val PLAYER_ERROR_NO_BOOK_LOADED = "player_error_no_book_loaded"
    const val PLAYER_ERROR_UNKNOWN = "player_error_unknown"
    const val PLAYER_ERROR_FAILED_TO_LOAD = "player_error_failed_to_load"
    const val PLAYER_ERROR_RESTART_FAILED = "player_error_restart_failed"
    const val PLAYER_ERROR_INTERRUPTION_RESUME_FAILED = "player_error_interruption_resume_failed"
    const val PLAYER_ERROR_START_FAILED = "player_error_start_failed"
    const val PLAYER_ERROR_AUDIO_FILE_NOT_FOUND = "player_error_audio_file_not_found"
    const val PLAYER_ERROR_PERMISSION_DENIED = "player_error_permission_denied"
    const val PLAYER_ERROR_NETWORK = "player_error_network"
    const val PLAYER_ERROR_DECODER = "player_error_decoder"
    const val PLAYER_ERROR_GENERIC = "player_error_generic"
    const val PLAYER_ERROR_RECOVERY_FAILED = "player_error_recovery_failed"
    /**
     * The earned-badge dialog uses a title key and a confirm key.
     */
    const val PLAYER_BADGE_EARNED_TITLE = "player_badge_earned_title"
    const val PLAYER_BADGE_EARNED_CONFIRM = "player_badge_earned_confirm"
    const val PLAYER_NO_BOOK_TITLE = "player_no_book_title"
    const val PLAYER_NO_BOOK_WITH_BROWSE = "player_no_book_with_browse"
    const val PLAYER_NO_BOOK_WITHOUT_BROWSE = "player_no_book_without_browse"
    const val PLAYER_GO_TO_LIBRARY = "player_go_to_library"
    /**
     * The book-finished screen uses TITLE, UP_NEXT, MORE_BY, THIS_AUTHOR, YOU_FINISHED,
     * NO_SUGGESTION, BROWSE_MORE and CLOSE, followed by two section headers.
     */
    const val PLAYER_BOOK_FINISHED_TITLE = "player_book_finished_title"
    const val PLAYER_BOOK_FINISHED_UP_NEXT = "player_book_finished_up_next"
    const val PLAYER_BOOK_FINISHED_MORE_BY = "player_book_finished_more_by"
    const val PLAYER_BOOK_FINISHED_THIS_AUTHOR = "player_book_finished_this_author"
    const val PLAYER_BOOK_FINISHED_YOU_FINISHED = "player_book_finished_you_finished"
    const val PLAYER_BOOK_FINISHED_NO_SUGGESTION = "player_book_finished_no_suggestion"
    const val PLAYER_BOOK_FINISHED_BROWSE_MORE = "player_book_finished_browse_more"
    const val PLAYER_BOOK_FINISHED_CLOSE = "player_book_finished_close"
    const val PLAYER_BOOK_FINISHED_THIS_BOOK_HEADER = "player_book_finished_this_book_header"
    const val PLAYER_BOOK_FINISHED_OVERALL_HEADER = "player_book_finished_overall_header"
    /**
     * There are four stat keys: TIME, DAYS, STREAK and BOOKS. PROFILE_STREAK and STATS_STREAK are
     * other entries.
     */
    const val PLAYER_BOOK_FINISHED_STAT_TIME = "player_book_finished_stat_time"
    const val PLAYER_BOOK_FINISHED_STAT_DAYS = "player_book_finished_stat_days"
    const val PLAYER_BOOK_FINISHED_STAT_STREAK = "player_book_finished_stat_streak"
    const val PLAYER_BOOK_FINISHED_STAT_BOOKS = "player_book_finished_stat_books"
    const val PLAYER_BOOK_FINISHED_NOTE_HINT = "player_book_finished_note_hint"
    const val PLAYER_BOOK_FINISHED_SHARE = "player_book_finished_share"
    /**
     * DELETE_DOWNLOAD and its _CONFIRMATION are two keys.
     */
    const val PLAYER_BOOK_FINISHED_DELETE_DOWNLOAD = "player_book_finished_delete_download"
    const val PLAYER_BOOK_FINISHED_DELETE_DOWNLOAD_CONFIRMATION = "player_book_finished_delete_download_confirmation"
    /**
     * A sync conflict names the other side with NAMED_DEVICE or OTHER_DEVICE, and also has
     * THIS_DEVICE, REMOTE and REMOTE_UPDATED. The two choices are PLAYER_SYNC_USE_REMOTE and
     * PLAYER_SYNC_KEEP_LOCAL.
     */
    const val PLAYER_SYNC_CONFLICT_TITLE = "player_sync_conflict_title"
    const val PLAYER_SYNC_CONFLICT_NAMED_DEVICE = "player_sync_conflict_named_device"
    const val PLAYER_SYNC_CONFLICT_OTHER_DEVICE = "player_sync_conflict_other_device"
    const val PLAYER_SYNC_CONFLICT_THIS_DEVICE = "player_sync_conflict_this_device"
    const val PLAYER_SYNC_CONFLICT_REMOTE = "player_sync_conflict_remote"
    const val PLAYER_SYNC_CONFLICT_REMOTE_UPDATED = "player_sync_conflict_remote_updated"
    const val PLAYER_SYNC_USE_REMOTE = "player_sync_use_remote"
    const val PLAYER_SYNC_KEEP_LOCAL = "player_sync_keep_local"
    /**
     * The player's bookmark keys are separate from BOOKMARK_POSITION_FORMAT,
     * BOOKMARK_TITLE_OPTIONAL and BOOKMARK_NOTE_OPTIONAL.
     */
    const val PLAYER_BOOKMARK_CREATE = "player_bookmark_create"
    const val PLAYER_BOOKMARK_NAME = "player_bookmark_name"
    const val PLAYER_BOOKMARK_POSITION = "player_bookmark_position"
    /**
     * PLAYER_HISTORY_TITLE and PLAYER_HISTORY_CLEAR belong to a different family from
     * HISTORY_DIALOG_* and HISTORY_*.
     */
    const val PLAYER_HISTORY_TITLE = "player_history_title"
    const val PLAYER_HISTORY_CLEAR = "player_history_clear"
    /**
     * Chapter selection and speed selection each have their own key.
     */
    const val PLAYER_CHAPTER_SELECT = "player_chapter_select"
    const val PLAYER_SPEED_SELECT = "player_speed_select"

    // Sleep Timer
    const val SLEEP_TIMER_SET = "sleep_timer_set"
    /**
     * SLEEP_TIMER_SET and SLEEP_TIMER_CANCEL are here. A second Sleep timer block adds
     * SELECT_DURATION, STOP, ACTIVE, FADING_OUT and ADD_5_MIN, and SLEEP_TIMER_OFF sits under
     * Speed / sleep timer.
     */
    const val SLEEP_TIMER_CANCEL = "sleep_timer_cancel"

    // Widget
    const val WIDGET_DESCRIPTION = "widget_description"
    /**
     * The widget has separate description and picker description keys, and
     * WIDGET_PREVIEW_BOOK_TITLE is a third entry.
     */
    const val WIDGET_PICKER_DESCRIPTION = "widget_picker_description"
    const val WIDGET_PREVIEW_BOOK_TITLE = "widget_preview_book_title"

    // Goals Widget
    const val GOALS_WIDGET_DESCRIPTION = "goals_widget_description"
    const val GOALS_WIDGET_PICKER_DESCRIPTION = "goals_widget_picker_description"
    const val GOALS_WIDGET_PREVIEW_PERCENT = "goals_widget_preview_percent"
    const val GOALS_WIDGET_PREVIEW_TITLE = "goals_widget_preview_title"
    const val GOALS_WIDGET_PREVIEW_STATUS = "goals_widget_preview_status"
    const val GOALS_WIDGET_TITLE = "goals_widget_title"
    const val GOALS_WIDGET_LISTENING_TITLE = "goals_widget_listening_title"
    const val GOALS_WIDGET_PLAY_PAUSE_CD = "goals_widget_play_pause_cd"
    const val GOALS_WIDGET_SETTINGS_CD = "goals_widget_settings_cd"
    const val GOALS_WIDGET_NO_GOALS = "goals_widget_no_goals"
    const val GOALS_WIDGET_CONFIG_TITLE = "goals_widget_config_title"
    const val GOALS_WIDGET_CONFIG_SHOW_CONTROLS = "goals_widget_config_show_controls"
    const val GOALS_WIDGET_CONFIG_SAVE = "goals_widget_config_save"
    const val GOALS_WIDGET_CONFIG_EMPTY = "goals_widget_config_empty"
    /**
     * The widget has five periods: TODAY, WEEK, MONTH, YEAR and CUSTOM. The goals screen uses
     * GOALS_PERIOD_DAY rather than TODAY, so the two sets do not share names.
     */
    const val GOALS_WIDGET_PERIOD_TODAY = "goals_widget_period_today"
    const val GOALS_WIDGET_PERIOD_WEEK = "goals_widget_period_week"
    const val GOALS_WIDGET_PERIOD_MONTH = "goals_widget_period_month"
    const val GOALS_WIDGET_PERIOD_YEAR = "goals_widget_period_year"
    const val GOALS_WIDGET_PERIOD_CUSTOM = "goals_widget_period_custom"
    /**
     * The widget has ten metrics, from TOTAL_LISTENING to BOOK_COMPLETION. The goals screen names
     * its first metric GOALS_METRIC_TOTAL_HOURS, so widget and screen keys do not line up by
     * suffix.
     */
    const val GOALS_WIDGET_METRIC_TOTAL_LISTENING = "goals_widget_metric_total_listening"
    const val GOALS_WIDGET_METRIC_FICTION = "goals_widget_metric_fiction"
    const val GOALS_WIDGET_METRIC_NONFICTION = "goals_widget_metric_nonfiction"
    const val GOALS_WIDGET_METRIC_BOOKS_FINISHED = "goals_widget_metric_books_finished"
    const val GOALS_WIDGET_METRIC_GENRE = "goals_widget_metric_genre"
    const val GOALS_WIDGET_METRIC_PLAYLIST = "goals_widget_metric_playlist"
    const val GOALS_WIDGET_METRIC_SERIES = "goals_widget_metric_series"
    const val GOALS_WIDGET_METRIC_AUTHOR = "goals_widget_metric_author"
    const val GOALS_WIDGET_METRIC_BOOK_HOURS = "goals_widget_metric_book_hours"
    const val GOALS_WIDGET_METRIC_BOOK_COMPLETION = "goals_widget_metric_book_completion"
    /**
     * BY_DATE_FMT, BOOK and DEADLINE_GOAL close the widget set.
     */
    const val GOALS_WIDGET_BY_DATE_FMT = "goals_widget_by_date_fmt"
    const val GOALS_WIDGET_BOOK = "goals_widget_book"
    const val GOALS_WIDGET_DEADLINE_GOAL = "goals_widget_deadline_goal"

    // Skin Detail
    const val SKIN_DETAIL_DELETING = "skin_detail_deleting"
    /**
     * DELETING and FORKING add to the -ING states in the first Skin Detail block.
     */
    const val SKIN_DETAIL_FORKING = "skin_detail_forking"

    // Settings
    const val SETTINGS_PLAYER_SECTION = "settings_player_section"
    /**
     * SETTINGS_COLOR_THEME and its _CD key are separate from the SETTINGS_COLOR_* preset names
     * further down.
     */
    const val SETTINGS_COLOR_THEME = "settings_color_theme"
    const val SETTINGS_COLOR_THEME_CD = "settings_color_theme_cd"

    // Customize Theme
    const val SETTINGS_CUSTOMIZE_THEME = "settings_customize_theme"
    /**
     * The customize-theme entry has label, _DESC and _CD keys. SETTINGS_CURRENT_SKIN is a separate
     * entry.
     */
    const val SETTINGS_CUSTOMIZE_THEME_DESC = "settings_customize_theme_desc"
    const val SETTINGS_CUSTOMIZE_THEME_CD = "settings_customize_theme_cd"
    const val SETTINGS_CURRENT_SKIN = "settings_current_skin"

  /**
   * public const val X: String compiles to the same thing as the other const val lines. Kotlin's
   * default visibility is public, the literal already infers String, and the two-space indent has
   * no effect.
   */
  public const val SETTINGS_LOOK_AND_FEEL_DESC: String = "settings_look_and_feel_desc"

  // Section: Appearance
  public const val SETTINGS_BROWSE_SKINS: String = "settings_browse_skins"

  /**
   * Browse skins has a label key, a _DESC key and a _CD key.
   */
  public const val SETTINGS_BROWSE_SKINS_DESC: String = "settings_browse_skins_desc"

  public const val SETTINGS_BROWSE_SKINS_CD: String = "settings_browse_skins_cd"

  // Section: Playback > Audio
  public const val SETTINGS_AUDIO_SECTION: String = "settings_audio_section"

  /**
   * The default speed setting has a label key and a _DESC key.
   */
  public const val SETTINGS_DEFAULT_SPEED: String = "settings_default_speed"

  public const val SETTINGS_DEFAULT_SPEED_DESC: String = "settings_default_speed_desc"

  /**
   * SETTINGS_SKIP_SILENCES here and SETTINGS_AUTO_SKIP_SILENCES under Behavior are keys for two
   * different toggles.
   */
  public const val SETTINGS_SKIP_SILENCES: String = "settings_skip_silences"

  public const val SETTINGS_SKIP_SILENCES_DESC: String = "settings_skip_silences_desc"

  /**
   * Voice boost has its label, _DESC and OFF keys here. SETTINGS_VOICE_BOOST_FORMAT and
   * SETTINGS_VOICE_BOOST_MAX appear much later.
   */
  public const val SETTINGS_VOICE_BOOST: String = "settings_voice_boost"

  public const val SETTINGS_VOICE_BOOST_DESC: String = "settings_voice_boost_desc"

  public const val SETTINGS_VOICE_BOOST_OFF: String = "settings_voice_boost_off"

  /**
   * The equalizer entry has a label key and a _DESC key.
   */
  public const val SETTINGS_EQ: String = "settings_eq"

  public const val SETTINGS_EQ_DESC: String = "settings_eq_desc"

  // Section: Playback > Behavior
  public const val SETTINGS_AUTO_SKIP_SILENCES: String = "settings_auto_skip_silences"

  /**
   * The auto-skip silences toggle has a label key and a _DESC key.
   */
  public const val SETTINGS_AUTO_SKIP_SILENCES_DESC: String = "settings_auto_skip_silences_desc"

  public const val SETTINGS_AUTO_START: String = "settings_auto_start"

  public const val SETTINGS_AUTO_START_DESC: String = "settings_auto_start_desc"

  /**
   * The rewind-on-resume pair is separate from SETTINGS_REWIND_ENABLED_DESC,
   * SETTINGS_REWIND_DISABLED_DESC and the REWIND_* rule editor keys.
   */
  public const val SETTINGS_REWIND_ON_RESUME: String = "settings_rewind_on_resume"

  public const val SETTINGS_REWIND_ON_RESUME_DESC: String = "settings_rewind_on_resume_desc"

  /**
   * Keeping media controls has a label key and a _DESC key.
   */
  public const val SETTINGS_KEEP_MEDIA_CONTROLS: String = "settings_keep_media_controls"

  public const val SETTINGS_KEEP_MEDIA_CONTROLS_DESC: String = "settings_keep_media_controls_desc"

  /**
   * Pausing on notification has a label key and a _DESC key.
   */
  public const val SETTINGS_PAUSE_ON_NOTIFICATION: String = "settings_pause_on_notification"

  public const val SETTINGS_PAUSE_ON_NOTIFICATION_DESC: String = "settings_pause_on_notification_desc"

  // Section: Downloads
  public const val SETTINGS_DOWNLOADS_SECTION: String = "settings_downloads_section"

  /**
   * The wifi-only setting has a label and a _DESC key, separate from the download status key for
   * queued-on-wifi.
   */
  public const val SETTINGS_WIFI_ONLY: String = "settings_wifi_only"

  public const val SETTINGS_WIFI_ONLY_DESC: String = "settings_wifi_only_desc"

  // Section: Files
  public const val SETTINGS_FILES_SECTION: String = "settings_files_section"

  /**
   * The in-app file viewer setting is separate from the FILE_VIEWER_* keys used inside the viewer.
   */
  public const val SETTINGS_PREFER_IN_APP_FILE_VIEWER: String = "settings_prefer_in_app_file_viewer"

  public const val SETTINGS_PREFER_IN_APP_FILE_VIEWER_DESC: String = "settings_prefer_in_app_file_viewer_desc"

  // Section: Downloads > Favorite Auto-Actions
  public const val SETTINGS_FAVORITE_AUTO_ACTION: String = "settings_favorite_auto_action"

  /**
   * The favorite auto-action has three values: NONE, QUEUE and DOWNLOAD.
   */
  public const val SETTINGS_FAVORITE_AUTO_ACTION_DESC: String = "settings_favorite_auto_action_desc"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_NONE: String = "settings_favorite_auto_action_none"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_QUEUE: String = "settings_favorite_auto_action_queue"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_DOWNLOAD: String = "settings_favorite_auto_action_download"

  // Section: Battery Optimization
  public const val SETTINGS_BATTERY_OPTIMIZATION: String = "settings_battery_optimization"

  /**
   * These DISABLED and ENABLED keys belong to battery optimization. The generic SETTINGS_DISABLED
   * and SETTINGS_ENABLED are different entries.
   */
  public const val SETTINGS_BATTERY_OPTIMIZATION_DISABLED: String = "settings_battery_optimization_disabled"

  public const val SETTINGS_BATTERY_OPTIMIZATION_ENABLED: String = "settings_battery_optimization_enabled"

  // Section: Sync
  public const val SETTINGS_SYNC_SECTION: String = "settings_sync_section"

  /**
   * SETTINGS_AUTO_SYNC is separate from SETTINGS_SYNC, SETTINGS_SYNC_NOW and
   * SETTINGS_SYNC_INTERVAL.
   */
  public const val SETTINGS_AUTO_SYNC: String = "settings_auto_sync"

  public const val SETTINGS_AUTO_SYNC_DESC: String = "settings_auto_sync_desc"

  // Section: Notifications
  public const val SETTINGS_NOTIFICATIONS_SECTION: String = "settings_notifications_section"

  /**
   * These two notification toggles are separate from the FTUE_NOTIFICATIONS_* keys and from the
   * NOTIFICATION_CHANNEL_* names.
   */
  public const val SETTINGS_ENABLE_NOTIFICATIONS: String = "settings_enable_notifications"

  public const val SETTINGS_ENABLE_NOTIFICATIONS_DESC: String = "settings_enable_notifications_desc"

  public const val SETTINGS_IN_APP_BADGE_NOTIFICATIONS: String = "settings_in_app_badge_notifications"

  public const val SETTINGS_IN_APP_BADGE_NOTIFICATIONS_DESC: String = "settings_in_app_badge_notifications_desc"

  // Section: Network
  public const val SETTINGS_NETWORK_SECTION: String = "settings_network_section"

  public const val SETTINGS_SERVER_CONFIG: String = "settings_server_config"

  // Section: Data
  public const val SETTINGS_DATA_SECTION: String = "settings_data_section"

  /**
   * Reset defaults has a label and a _DESC key here, and a RESET_DIALOG triplet later. Logout and
   * clear data follow the same shape.
   */
  public const val SETTINGS_RESET_DEFAULTS: String = "settings_reset_defaults"

  public const val SETTINGS_RESET_DEFAULTS_DESC: String = "settings_reset_defaults_desc"

  /**
   * SETTINGS_LOGOUT's _DESC key sits several lines lower, after SETTINGS_HELP_SECTION. A label and
   * its _DESC are not always adjacent.
   */
  public const val SETTINGS_LOGOUT: String = "settings_logout"

  /**
   * DANGER_ZONE, PLAYBACK_BEHAVIOR, SOUND_ENHANCEMENTS and HELP_SECTION are section headings
   * placed among the data keys.
   */
  public const val SETTINGS_DANGER_ZONE: String = "settings_danger_zone"

  public const val SETTINGS_PLAYBACK_BEHAVIOR: String = "settings_playback_behavior"

  public const val SETTINGS_SOUND_ENHANCEMENTS: String = "settings_sound_enhancements"

  public const val SETTINGS_HELP_SECTION: String = "settings_help_section"

  public const val SETTINGS_LOGOUT_DESC: String = "settings_logout_desc"

  public const val SETTINGS_CLEAR_DATA: String = "settings_clear_data"

  public const val SETTINGS_CLEAR_DATA_DESC: String = "settings_clear_data_desc"

  // Section: Developer
  public const val SETTINGS_DEV_TOOLS: String = "settings_dev_tools"

  /**
   * The four developer entries are request tracker, log viewer, heartbeat log and show FTUE, each
   * with a _DESC key.
   */
  public const val SETTINGS_REQUEST_TRACKER: String = "settings_request_tracker"

  public const val SETTINGS_REQUEST_TRACKER_DESC: String = "settings_request_tracker_desc"

  public const val SETTINGS_LOG_VIEWER: String = "settings_log_viewer"

  public const val SETTINGS_LOG_VIEWER_DESC: String = "settings_log_viewer_desc"

  public const val SETTINGS_HEARTBEAT_LOG: String = "settings_heartbeat_log"

  public const val SETTINGS_HEARTBEAT_LOG_DESC: String = "settings_heartbeat_log_desc"

  /**
   * SETTINGS_SHOW_FTUE is separate from the FTUE_* keys shown during onboarding.
   */
  public const val SETTINGS_SHOW_FTUE: String = "settings_show_ftue"

  public const val SETTINGS_SHOW_FTUE_DESC: String = "settings_show_ftue_desc"

  // Dialogs
  public const val SETTINGS_PLAYBACK_SPEED_TITLE: String = "settings_playback_speed_title"

  /**
   * SPEED_MIN and SPEED_MAX are label keys only; the speed limits themselves are not held in this
   * object.
   */
  public const val SETTINGS_SPEED_MIN: String = "settings_speed_min"

  public const val SETTINGS_SPEED_MAX: String = "settings_speed_max"

  /**
   * SETTINGS_NO_FOLDER here and SETTINGS_NO_FOLDER_SELECTED later are two different keys.
   */
  public const val SETTINGS_LOCAL_FOLDER: String = "settings_local_folder"

  public const val SETTINGS_PERMISSION_NEEDED: String = "settings_permission_needed"

  public const val SETTINGS_NO_FOLDER: String = "settings_no_folder"

  /**
   * Changing the library uses four keys spread apart: CHANGE_LIBRARY_TITLE,
   * CHANGE_LIBRARY_CONFIRM, CHANGE_LIBRARY_DIALOG_MESSAGE and, much later,
   * SETTINGS_CHANGE_LIBRARY_BODY.
   */
  public const val SETTINGS_CHANGE_LIBRARY_TITLE: String = "settings_change_library_title"

  public const val SETTINGS_CHANGE_LIBRARY_CONFIRM: String = "settings_change_library_confirm"

  /**
   * Device name has a label key, a _DESC key and an edit _CD key.
   */
  public const val SETTINGS_DEVICE_NAME: String = "settings_device_name"

  public const val SETTINGS_DEVICE_NAME_DESC: String = "settings_device_name_desc"

  public const val SETTINGS_DEVICE_NAME_EDIT_CD: String = "settings_device_name_edit_cd"

  public const val SETTINGS_PLATFORM_DEFAULT: String = "settings_platform_default"

  /**
   * EVERY_MINUTE and EVERY_N_MINUTES are two keys, one for a single minute and one for N. No
   * interval value is fixed here.
   */
  public const val SETTINGS_SYNC_INTERVAL: String = "settings_sync_interval"

  public const val SETTINGS_SYNC_INTERVAL_DESC: String = "settings_sync_interval_desc"

  public const val SETTINGS_EVERY_MINUTE: String = "settings_every_minute"

  public const val SETTINGS_EVERY_N_MINUTES: String = "settings_every_n_minutes"

  /**
   * Overlay opacity has its label and OPACITY_MIN and OPACITY_MAX labels; no numeric range is
   * stored here.
   */
  public const val SETTINGS_OVERLAY_OPACITY: String = "settings_overlay_opacity"

  public const val SETTINGS_OPACITY_MIN: String = "settings_opacity_min"

  public const val SETTINGS_OPACITY_MAX: String = "settings_opacity_max"

  /**
   * SETTINGS_LIGHT_DARK_MODE is separate from SETTINGS_THEME_LIGHT, _DARK and _SYSTEM further
   * down.
   */
  public const val SETTINGS_LIGHT_DARK_MODE: String = "settings_light_dark_mode"

  public const val SETTINGS_SEARCH_HINT: String = "settings_search_hint"

  public const val SETTINGS_SEARCH_NO_RESULTS: String = "settings_search_no_results"

  /**
   * Three dialog triplets follow, RESET, CLEAR_DATA and LOGOUT, each with TITLE, MESSAGE and
   * CONFIRM keys.
   */
  public const val SETTINGS_RESET_DIALOG_TITLE: String = "settings_reset_dialog_title"

  public const val SETTINGS_RESET_DIALOG_MESSAGE: String = "settings_reset_dialog_message"

  public const val SETTINGS_RESET_DIALOG_CONFIRM: String = "settings_reset_dialog_confirm"

  public const val SETTINGS_CLEAR_DATA_DIALOG_TITLE: String = "settings_clear_data_dialog_title"

  public const val SETTINGS_CLEAR_DATA_DIALOG_MESSAGE: String = "settings_clear_data_dialog_message"

  public const val SETTINGS_CLEAR_DATA_DIALOG_CONFIRM: String = "settings_clear_data_dialog_confirm"

  public const val SETTINGS_LOGOUT_DIALOG_TITLE: String = "settings_logout_dialog_title"

  public const val SETTINGS_LOGOUT_DIALOG_MESSAGE: String = "settings_logout_dialog_message"

  public const val SETTINGS_LOGOUT_DIALOG_CONFIRM: String = "settings_logout_dialog_confirm"

  public const val SETTINGS_CHANGE_LIBRARY_DIALOG_MESSAGE: String =
      "settings_change_library_dialog_message"

  public const val SETTINGS_LIBRARIAN_AUDIOBOOKS: String = "settings_librarian_audiobooks"

  public const val PLAYLISTS_TITLE: String = "playlists_title"

  public const val PLAYLISTS_CREATE_CD: String = "playlists_create_cd"

  public const val PLAYLISTS_EMPTY: String = "playlists_empty"

  public const val PLAYLISTS_DELETE_TITLE: String = "playlists_delete_title"

  public const val PLAYLISTS_DELETE_CONFIRM: String = "playlists_delete_confirm"

  public const val PLAYLISTS_BOOK: String = "playlists_book"

  public const val PLAYLISTS_BOOKS: String = "playlists_books"

  public const val PLAYLISTS_DELETE_CD: String = "playlists_delete_cd"

  public const val PLAYLISTS_NEW_TITLE: String = "playlists_new_title"

  public const val PLAYLISTS_NAME_LABEL: String = "playlists_name_label"

  public const val PLAYLISTS_DESC_LABEL: String = "playlists_desc_label"

  public const val PLAYLISTS_CREATE: String = "playlists_create"

  public const val PLAYLIST_DETAIL_FALLBACK_TITLE: String = "playlist_detail_fallback_title"

  public const val PLAYLIST_DETAIL_ADD_NOTE_CD: String = "playlist_detail_add_note_cd"

  public const val PLAYLIST_DETAIL_ADD_BOOKS_CD: String = "playlist_detail_add_books_cd"

  public const val PLAYLIST_DETAIL_PLAY: String = "playlist_detail_play"

  public const val PLAYLIST_DETAIL_EMPTY: String = "playlist_detail_empty"

  // Catalog picker
  public const val PLAYLIST_DETAIL_ADD_FROM_CATALOG: String = "playlist_detail_add_from_catalog"

  public const val PLAYLIST_DETAIL_SEARCH_HINT: String = "playlist_detail_search_hint"

  public const val PLAYLIST_DETAIL_SEARCH_INSTRUCTION: String = "playlist_detail_search_instruction"

  public const val PLAYLIST_DETAIL_NO_RESULTS: String = "playlist_detail_no_results"

  public const val PLAYLIST_DETAIL_CLOSE: String = "playlist_detail_close"

  // Add-recommendation dialog
  public const val PLAYLIST_DETAIL_ADD_TO_CD: String = "playlist_detail_add_to_cd"

  public const val PLAYLIST_DETAIL_ADD_REC_TITLE: String = "playlist_detail_add_rec_title"

  public const val PLAYLIST_DETAIL_TITLE_LABEL: String = "playlist_detail_title_label"

  public const val PLAYLIST_DETAIL_AUTHOR_LABEL: String = "playlist_detail_author_label"

  public const val PLAYLIST_DETAIL_NOTE_LABEL: String = "playlist_detail_note_label"

  public const val PLAYLIST_DETAIL_ADD: String = "playlist_detail_add"

  public const val PLAYLIST_DETAIL_RECOMMENDATION: String = "playlist_detail_recommendation"

  public const val PLAYLIST_DETAIL_REMOVE_REC_CD: String = "playlist_detail_remove_rec_cd"

  public const val PLAYLIST_DETAIL_UNKNOWN_TITLE: String = "playlist_detail_unknown_title"

  public const val PLAYLIST_DETAIL_STATUS_COMPLETED: String = "playlist_detail_status_completed"

  public const val PLAYLIST_DETAIL_STATUS_IN_PROGRESS: String = "playlist_detail_status_in_progress"

  public const val PLAYLIST_DETAIL_REMOVE_BOOK_CD: String = "playlist_detail_remove_book_cd"

  // Connected services
  public const val CONNECTED_SERVICES_TITLE: String = "connected_services_title"

  public const val CONNECTED_SERVICES_INTRO: String = "connected_services_intro"

  public const val BACKEND_PICKER_TITLE: String = "backend_picker_title"

  public const val BACKEND_PICKER_INTRO: String = "backend_picker_intro"

  public const val BACKEND_SERVER_NAME: String = "backend_server_name"

  public const val BACKEND_SERVER_TAGLINE: String = "backend_server_tagline"

  public const val BACKEND_SERVER_CAPABILITIES: String = "backend_server_capabilities"

  public const val BACKEND_SERVER_CONNECT_HELP_TITLE: String =
      "backend_server_connect_help_title"

  public const val BACKEND_SERVER_CONNECT_HELP_SUMMARY: String =
      "backend_server_connect_help_summary"

  public const val BACKEND_SERVER_CONNECT_HELP_STEP_HOSTED: String =
      "backend_server_connect_help_step_hosted"

  public const val BACKEND_SERVER_CONNECT_HELP_STEP_DEMO: String =
      "backend_server_connect_help_step_demo"

  public const val BACKEND_SERVER_CONNECT_HELP_STEP_PRIVATE: String =
      "backend_server_connect_help_step_private"

  public const val BACKEND_SERVER_CONNECT_HELP_STEP_SIGNIN: String =
      "backend_server_connect_help_step_signin"

  public const val BACKEND_SERVER_CONNECT_HELP_LINK_DEMO: String =
      "backend_server_connect_help_link_demo"

  public const val BACKEND_SERVER_CONNECT_HELP_LINK_SELF_HOST: String =
      "backend_server_connect_help_link_self_host"

  public const val BACKEND_LITE_NAME: String = "backend_lite_name"

  public const val BACKEND_LITE_TAGLINE: String = "backend_lite_tagline"

  public const val BACKEND_LITE_CAPABILITIES: String = "backend_lite_capabilities"

  public const val BACKEND_ABS_NAME: String = "backend_abs_name"

  public const val BACKEND_ABS_TAGLINE: String = "backend_abs_tagline"

  public const val BACKEND_ABS_CAPABILITIES: String = "backend_abs_capabilities"

  public const val BACKEND_PLEX_NAME: String = "backend_plex_name"

  public const val BACKEND_PLEX_TAGLINE: String = "backend_plex_tagline"

  public const val BACKEND_PLEX_CAPABILITIES: String = "backend_plex_capabilities"

  public const val BACKEND_DRIVE_NAME: String = "backend_drive_name"

  public const val BACKEND_DRIVE_TAGLINE: String = "backend_drive_tagline"

  public const val BACKEND_DRIVE_CAPABILITIES: String = "backend_drive_capabilities"

  public const val BACKEND_DROPBOX_NAME: String = "backend_dropbox_name"

  public const val BACKEND_DROPBOX_TAGLINE: String = "backend_dropbox_tagline"

  public const val BACKEND_DROPBOX_CAPABILITIES: String = "backend_dropbox_capabilities"

  public const val BACKEND_LOCAL_FOLDER_NAME: String = "backend_local_folder_name"

  public const val BACKEND_LOCAL_FOLDER_TAGLINE: String = "backend_local_folder_tagline"

  public const val BACKEND_LOCAL_FOLDER_CAPABILITIES: String = "backend_local_folder_capabilities"

  public const val BACKEND_COMING_SOON: String = "backend_coming_soon"

  // Lite server banner
  public const val LITE_SERVER_BANNER_MESSAGE: String = "lite_server_banner_message"

  public const val LITE_SERVER_BANNER_CONNECT: String = "lite_server_banner_connect"

  public const val LITE_SERVER_BANNER_DISMISS_CD: String = "lite_server_banner_dismiss_cd"

  // Backend auth password visibility
  public const val BACKEND_AUTH_HIDE_PASSWORD_CD: String = "backend_auth_hide_password_cd"

  public const val BACKEND_AUTH_SHOW_PASSWORD_CD: String = "backend_auth_show_password_cd"

  // Profile edit
  public const val PROFILE_EDIT_TITLE: String = "profile_edit_title"

  public const val PROFILE_EDIT_PICTURE_SECTION: String = "profile_edit_picture_section"

  public const val PROFILE_EDIT_CHOOSE_PHOTO: String = "profile_edit_choose_photo"

  public const val PROFILE_EDIT_REMOVE_PHOTO_CD: String = "profile_edit_remove_photo_cd"

  public const val PROFILE_EDIT_INFO_SECTION: String = "profile_edit_info_section"

  public const val PROFILE_EDIT_NAME_LABEL: String = "profile_edit_name_label"

  public const val PROFILE_EDIT_EMAIL_LABEL: String = "profile_edit_email_label"

  public const val PROFILE_EDIT_PASSWORD_SECTION: String = "profile_edit_password_section"

  public const val PROFILE_EDIT_PASSWORD_HELP: String = "profile_edit_password_help"

  public const val PROFILE_EDIT_CURRENT_PASSWORD_LABEL: String = "profile_edit_current_password_label"

  public const val PROFILE_EDIT_NEW_PASSWORD_LABEL: String = "profile_edit_new_password_label"

  public const val PROFILE_EDIT_CONFIRM_PASSWORD_LABEL: String = "profile_edit_confirm_password_label"

  public const val PROFILE_EDIT_HIDE_PASSWORD_CD: String = "profile_edit_hide_password_cd"

  public const val PROFILE_EDIT_SHOW_PASSWORD_CD: String = "profile_edit_show_password_cd"

  public const val PROFILE_EDIT_SAVE_CHANGES: String = "profile_edit_save_changes"

    // Theme editor (create / edit theme).
    const val THEME_EDITOR_DEFAULT_NAME = "theme_editor_default_name"
    const val THEME_EDITOR_DEFAULT_DESC = "theme_editor_default_desc"
    const val THEME_EDITOR_TITLE_EDIT = "theme_editor_title_edit"
    const val THEME_EDITOR_TITLE_CREATE = "theme_editor_title_create"
    const val THEME_EDITOR_SAVE_SUCCESS = "theme_editor_save_success"
    const val THEME_EDITOR_SAVE_FAILED = "theme_editor_save_failed"
    const val THEME_EDITOR_FIELD_NAME = "theme_editor_field_name"
    const val THEME_EDITOR_FIELD_DESC = "theme_editor_field_desc"
    const val THEME_EDITOR_SECTION_COLORS = "theme_editor_section_colors"
    const val THEME_EDITOR_SECTION_OPTIONAL = "theme_editor_section_optional"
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
    const val THEME_GALLERY_RATING_CD = "theme_gallery_rating_cd"
    const val THEME_GALLERY_DOWNLOADS_CD = "theme_gallery_downloads_cd"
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
    const val BOOK_READ_BANNER = "book_read_banner"

    // Listening history
    const val BOOK_LISTENING_HISTORY_TITLE = "book_listening_history_title"
    const val BOOK_LISTENING_HISTORY_SUMMARY_FMT = "book_listening_history_summary_fmt"
    const val BOOK_LISTENING_HISTORY_SESSIONS_FMT = "book_listening_history_sessions_fmt"
    const val BOOK_LISTENING_HISTORY_EMPTY = "book_listening_history_empty"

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
    const val SLEEP_TIMER_OFF = "sleep_timer_off"
    const val HISTORY_SESSION_DATETIME_FORMAT = "history_session_datetime_format"

    // Librarian logo
    const val LIBRARIAN_LOGO_CD = "librarian_logo_cd"

    // Earned-badge toast
    const val BADGE_EARNED_TOAST_TITLE = "badge_earned_toast_title"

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

    // ----------------------------------------------------------------
    const val CUSTOMIZER_COLOR_BUTTON_TINT_DESC = "customizer_color_button_tint_desc"
    const val CUSTOMIZER_COLOR_TIME_TEXT = "customizer_color_time_text"
    const val CUSTOMIZER_COLOR_TIME_TEXT_DESC = "customizer_color_time_text_desc"
    const val CUSTOMIZER_OPTIONAL_COLORS = "customizer_optional_colors"
    const val CUSTOMIZER_COLOR_BORDER = "customizer_color_border"
    const val CUSTOMIZER_COLOR_BORDER_DESC = "customizer_color_border_desc"
    const val CUSTOMIZER_COLOR_OVERLAY = "customizer_color_overlay"
    const val CUSTOMIZER_COLOR_OVERLAY_DESC = "customizer_color_overlay_desc"
    const val CUSTOMIZER_BACKGROUND_STRATEGY = "customizer_background_strategy"
    const val CUSTOMIZER_SOLID_COLOR = "customizer_solid_color"
    const val CUSTOMIZER_PICK_COLOR_PREVIEW = "customizer_pick_color_preview"
    const val CUSTOMIZER_BACKGROUND_IMAGE = "customizer_background_image"
    const val CUSTOMIZER_IMAGE_SELECTED = "customizer_image_selected"
    const val CUSTOMIZER_TAP_SELECT_IMAGE = "customizer_tap_select_image"
    const val CUSTOMIZER_HEX = "customizer_hex"
    const val CUSTOMIZER_RENAME_THEME_TITLE = "customizer_rename_theme_title"
    const val CUSTOMIZER_RENAME_THEME_INSTRUCTION = "customizer_rename_theme_instruction"
    const val CUSTOMIZER_PICK_BACKGROUND_COLOR = "customizer_pick_background_color"
    const val CUSTOMIZER_IMAGE_CD = "customizer_image_cd"

    // ----------------------------------------------------------------
    const val CLEAR = "clear"
    const val SELECT = "select"

    // ----------------------------------------------------------------
    const val PLAYER_BACKGROUND_FILES = "player_background_files"
    const val PLAYER_BACKGROUND_CAMERA = "player_background_camera"
    const val PLAYER_BACKGROUND_WEB = "player_background_web"
    const val PLAYER_BACKGROUND_GRADIENT = "player_background_gradient"
    const val PLAYER_BACKGROUND_SKIN_DEFAULT = "player_background_skin_default"
    const val PLAYER_BACKGROUND_BROWSER_TITLE = "player_background_browser_title"
    const val PLAYER_BACKGROUND_BROWSER_HELP = "player_background_browser_help"
    const val PLAYER_BACKGROUND_USE_IMAGE = "player_background_use_image"
    const val LOOK_AND_FEEL_BACKGROUND_TITLE = "look_and_feel_background_title"
    const val LOOK_AND_FEEL_WIDGET_COLORS = "look_and_feel_widget_colors"
    const val LOOK_AND_FEEL_WIDGET_FOLLOW_SKIN = "look_and_feel_widget_follow_skin"
    const val LOOK_AND_FEEL_WIDGET_PALETTE = "look_and_feel_widget_palette"
    const val LOOK_AND_FEEL_BACKGROUND_REVERT = "look_and_feel_background_revert"
    const val LOOK_AND_FEEL_BACKGROUND_CUSTOM_COLOR = "look_and_feel_background_custom_color"
    const val LOOK_AND_FEEL_BACKGROUND_CUSTOM_GRADIENT = "look_and_feel_background_custom_gradient"
    const val LOOK_AND_FEEL_BACKGROUND_CUSTOM_IMAGE = "look_and_feel_background_custom_image"
    const val PLAYER_BACKGROUND_ADJUSTMENTS_TITLE = "player_background_adjustments_title"
    const val PLAYER_BACKGROUND_OPACITY_LABEL = "player_background_opacity_label"
    const val PLAYER_BACKGROUND_LIGHTEN_DARKEN_LABEL = "player_background_lighten_darken_label"
    const val PLAYER_BACKGROUND_DARKEN_FMT = "player_background_darken_fmt"
    const val PLAYER_BACKGROUND_LIGHTEN_FMT = "player_background_lighten_fmt"
    const val PLAYER_BACKGROUND_NORMAL = "player_background_normal"
    const val PLAYER_BACKGROUND_BLUR_LABEL = "player_background_blur_label"
    const val PLAYER_BACKGROUND_BLUR_FMT = "player_background_blur_fmt"
    const val PLAYER_BACKGROUND_BLUR_OFF = "player_background_blur_off"
    const val PLAYER_BACKGROUND_BACKING_COLOR = "player_background_backing_color"
    const val PLAYER_BACKGROUND_RESET_FILTERS = "player_background_reset_filters"

    // ----------------------------------------------------------------
    const val BROWSER_CREATE_SKIN_CD = "browser_create_skin_cd"
    const val BROWSER_RULES = "browser_rules"
    const val BROWSER_FILTER_STATUS_CD = "browser_filter_status_cd"
    const val BROWSER_UNKNOWN_AUTHOR = "browser_unknown_author"
    const val BROWSER_BUILT_IN = "browser_built_in"
    const val BROWSER_COPY_EDIT = "browser_copy_edit"
    const val BROWSER_EDIT_RULE = "browser_edit_rule"
    const val BROWSER_DELETE_RULE = "browser_delete_rule"
    const val BROWSER_SKIN_RULES = "browser_skin_rules"
    const val BROWSER_EXISTING_RULES = "browser_existing_rules"
    const val BROWSER_CHOOSE_SKIN = "browser_choose_skin"
    const val BROWSER_RULE_NAME = "browser_rule_name"
    const val BROWSER_CRITERIA = "browser_criteria"
    const val BROWSER_MATCH = "browser_match"
    const val BROWSER_VALUE = "browser_value"
    const val BROWSER_PRIORITY = "browser_priority"
    const val BROWSER_PRIORITY_SUPPORT = "browser_priority_support"
    const val BROWSER_ADD_RULE = "browser_add_rule"
    const val BROWSER_SAVE_RULE = "browser_save_rule"
    const val BROWSER_ADD_RULE_ACTION = "browser_add_rule_action"
    const val BROWSER_SKIN_TO_APPLY = "browser_skin_to_apply"

    // ----------------------------------------------------------------
    // Prompt about a skin selection in the skin browser that was not applied.
    const val SKIN_BROWSER_UNAPPLIED_SELECTION_TITLE = "skin_browser_unapplied_selection_title"
    const val SKIN_BROWSER_UNAPPLIED_SELECTION_MESSAGE = "skin_browser_unapplied_selection_message"
    const val SKIN_BROWSER_KEEP_CURRENT_SKIN = "skin_browser_keep_current_skin"

    // ----------------------------------------------------------------
    const val DONE = "done"
    const val SKIN_EDITOR_GALLERY_UPLOADING_FMT = "skin_editor_gallery_uploading_fmt"
    const val SKIN_EDITOR_GALLERY_PREPARING = "skin_editor_gallery_preparing"
    const val SKIN_EDITOR_GALLERY_TIMED_OUT = "skin_editor_gallery_timed_out"

    // ---- Skin Browser UX ----
    const val SKIN_BROWSER_GET_MORE_SKINS = "skin_browser_get_more_skins"
    const val SKIN_BROWSER_CURRENT = "skin_browser_current"
    const val SKIN_BROWSER_GET_MORE_SKINS_SUBTITLE = "skin_browser_get_more_skins_subtitle"
    const val SKIN_PENDING_BANNER = "skin_pending_banner"
    const val SKIN_DETAIL_PENDING_NOTICE = "skin_detail_pending_notice"

    // ----------------------------------------------------------------
    const val SETTINGS_COLOR_DEFAULT_BLUE = "settings_color_default_blue"
    const val SETTINGS_COLOR_OCEAN_TEAL = "settings_color_ocean_teal"
    const val SETTINGS_COLOR_FOREST_GREEN = "settings_color_forest_green"
    const val SETTINGS_COLOR_SUNSET_ORANGE = "settings_color_sunset_orange"
    const val SETTINGS_COLOR_NIGHT_PURPLE = "settings_color_night_purple"
    const val SETTINGS_COLOR_LAVENDER = "settings_color_lavender"
    const val SETTINGS_COLOR_CHERRY_PINK = "settings_color_cherry_pink"
    const val SETTINGS_COLOR_PLAYER_RED = "settings_color_player_red"
    const val SETTINGS_COLOR_MONOCHROME = "settings_color_monochrome"
    const val SETTINGS_COLOR_CUSTOM = "settings_color_custom"
    const val SETTINGS_COLOR_SKIN_DEFAULTS = "settings_color_skin_defaults"
    const val SETTINGS_COLOR_LIGHT_BLUE = "settings_color_light_blue"
    const val SETTINGS_COLOR_DARK_BLUE = "settings_color_dark_blue"
    const val SETTINGS_COLOR_GOLDEN_HOUR = "settings_color_golden_hour"
    const val SETTINGS_COLOR_FOREST_MIST = "settings_color_forest_mist"
    const val SETTINGS_COLOR_STANDARD = "settings_color_standard"
    const val SETTINGS_COLOR_INVERSE = "settings_color_inverse"

    // ----------------------------------------------------------------
    const val SETTINGS_REWIND_ENABLED_DESC = "settings_rewind_enabled_desc"
    const val SETTINGS_REWIND_DISABLED_DESC = "settings_rewind_disabled_desc"
    const val SETTINGS_AUTOMATION_INTENTS = "settings_automation_intents"
    const val SETTINGS_AUTOMATION_INTENTS_DESC = "settings_automation_intents_desc"
    const val SETTINGS_SHAKE_GESTURE = "settings_shake_gesture"
    const val SETTINGS_SHAKE_GESTURE_DESC = "settings_shake_gesture_desc"
    const val SETTINGS_SHAKE_ACTION = "settings_shake_action"
    const val SETTINGS_SHAKE_ACTION_SMART = "settings_shake_action_smart"
    const val SETTINGS_SHAKE_ACTION_EXTEND = "settings_shake_action_extend"
    const val SETTINGS_SHAKE_ACTION_PAUSE_PLAY = "settings_shake_action_pause_play"
    const val SETTINGS_SHAKE_ACTION_SHOW_POS = "settings_shake_action_show_pos"
    const val SETTINGS_SHAKE_ACTION_START = "settings_shake_action_start"
    const val SETTINGS_SHAKE_ACTION_BUG = "settings_shake_action_bug"
    const val SETTINGS_SHAKE_SMART_DESC = "settings_shake_smart_desc"
    const val SETTINGS_SHAKE_EXTEND_MINUTES = "settings_shake_extend_minutes"
    const val SETTINGS_MIN = "settings_min"
    const val SETTINGS_SHAKE_SENSITIVITY = "settings_shake_sensitivity"
    const val SETTINGS_SHAKE_SENS_LOW = "settings_shake_sens_low"
    const val SETTINGS_SHAKE_SENS_MEDIUM = "settings_shake_sens_medium"
    const val SETTINGS_SHAKE_SENS_HIGH = "settings_shake_sens_high"
    const val SETTINGS_SHAKE_SENS_ULTRA = "settings_shake_sens_ultra"
    const val SETTINGS_SHAKE_ULTRA_WARNING = "settings_shake_ultra_warning"
    const val SETTINGS_BLUETOOTH_HEADSET = "settings_bluetooth_headset"
    const val SETTINGS_BLUETOOTH_HEADSET_DESC = "settings_bluetooth_headset_desc"
    const val SETTINGS_RANDOM_FOLLOWS_SERIES = "settings_random_follows_series"
    const val SETTINGS_RANDOM_FOLLOWS_SERIES_DESC = "settings_random_follows_series_desc"
    const val SETTINGS_AUTO_ENRICH = "settings_auto_enrich"
    const val SETTINGS_AUTO_ENRICH_DESC = "settings_auto_enrich_desc"
    const val SETTINGS_SUGGESTED_EDITS = "settings_suggested_edits"
    const val SETTINGS_EDITS_SUBMITTED = "settings_edits_submitted"
    const val SETTINGS_NO_EDITS = "settings_no_edits"
    const val SETTINGS_HISTORY_DIAGNOSTICS = "settings_history_diagnostics"
    const val SETTINGS_CONNECTED_SERVICES = "settings_connected_services"
    const val SETTINGS_ADD_SERVICE = "settings_add_service"
    const val SETTINGS_CONNECTED = "settings_connected"
    const val SETTINGS_MANAGE = "settings_manage"
    const val SETTINGS_SYNC = "settings_sync"
    const val SETTINGS_PERMISSION_WARNING_CD = "settings_permission_warning_cd"
    const val SETTINGS_DIAG_TOTAL_EVENTS = "settings_diag_total_events"
    const val SETTINGS_DIAG_SYNCED = "settings_diag_synced"
    const val SETTINGS_DIAG_PENDING = "settings_diag_pending"
    const val SETTINGS_DIAG_FAILED = "settings_diag_failed"
    const val SETTINGS_DIAG_ORPHANED = "settings_diag_orphaned"
    const val SETTINGS_LOCAL_FOLDER_SYNC = "settings_local_folder_sync"
    const val SETTINGS_LOCAL_FOLDER_SYNC_DESC = "settings_local_folder_sync_desc"
    const val SETTINGS_SYNC_FOLDER = "settings_sync_folder"
    const val SETTINGS_ENABLE_ALPHA_BACKENDS = "settings_enable_alpha_backends"
    const val SETTINGS_ENABLE_ALPHA_BACKENDS_DESC = "settings_enable_alpha_backends_desc"
    const val SETTINGS_SYNC_FOLDER_DESC = "settings_sync_folder_desc"
    const val SETTINGS_NO_FOLDER_SELECTED = "settings_no_folder_selected"
    const val SETTINGS_CHOOSE = "settings_choose"
    const val SETTINGS_SYNCING = "settings_syncing"
    const val SETTINGS_SYNC_COMPLETE = "settings_sync_complete"
    const val SETTINGS_SYNC_ERROR_PREFIX = "settings_sync_error_prefix"
    const val SETTINGS_SYNC_NOW = "settings_sync_now"
    const val SETTINGS_ADDITIONAL_SYNC_SOURCES = "settings_additional_sync_sources"
    const val SETTINGS_JUMP_LOCK_AUTO_LOCK = "settings_jump_lock_auto_lock"
    const val SETTINGS_AUTO_LOCK_CONTROLS = "settings_auto_lock_controls"
    const val SETTINGS_AUTO_LOCK_CONTROLS_DESC = "settings_auto_lock_controls_desc"
    const val SETTINGS_CONNECTED_SERVICES_AND_SYNC = "settings_connected_services_and_sync"
    const val SETTINGS_CONNECTED_SERVICES_AND_SYNC_DESC = "settings_connected_services_and_sync_desc"
    const val SETTINGS_PLAYBACK_AND_AUDIO = "settings_playback_and_audio"
    const val SETTINGS_FILE_BASED_SYNC = "settings_file_based_sync"
    const val SETTINGS_DISABLED = "settings_disabled"
    const val SETTINGS_ENABLED = "settings_enabled"
    const val SETTINGS_CATEGORY_ACCOUNT = "settings_category_account"
    const val SETTINGS_CATEGORY_ACCOUNT_DESC = "settings_category_account_desc"
    const val SETTINGS_CATEGORY_PLAYBACK = "settings_category_playback"
    const val SETTINGS_CATEGORY_PLAYBACK_DESC = "settings_category_playback_desc"
    const val SETTINGS_CATEGORY_AUDIO = "settings_category_audio"
    const val SETTINGS_CATEGORY_AUDIO_DESC = "settings_category_audio_desc"
    const val SETTINGS_CATEGORY_APPEARANCE = "settings_category_appearance"
    const val SETTINGS_CATEGORY_APPEARANCE_DESC = "settings_category_appearance_desc"
    const val SETTINGS_CATEGORY_DOWNLOADS = "settings_category_downloads"
    const val SETTINGS_CATEGORY_DOWNLOADS_DESC = "settings_category_downloads_desc"
    const val SETTINGS_CATEGORY_INTEGRATIONS = "settings_category_integrations"
    const val SETTINGS_CATEGORY_INTEGRATIONS_DESC = "settings_category_integrations_desc"
    const val SETTINGS_CATEGORY_NOTIFICATIONS = "settings_category_notifications"
    const val SETTINGS_CATEGORY_NOTIFICATIONS_DESC = "settings_category_notifications_desc"
    const val SETTINGS_CATEGORY_ABOUT = "settings_category_about"
    const val SETTINGS_CATEGORY_ABOUT_DESC = "settings_category_about_desc"
    const val SETTINGS_CATEGORY_DIAGNOSTICS = "settings_category_diagnostics"
    const val SETTINGS_CATEGORY_DIAGNOSTICS_DESC = "settings_category_diagnostics_desc"
    const val SETTINGS_VERSION_FORMAT = "settings_version_format"
    const val SETTINGS_BUILT_FORMAT = "settings_built_format"
    const val SETTINGS_COMMIT_FORMAT = "settings_commit_format"
    const val SETTINGS_DEV_BUILD_LABEL = "settings_dev_build_label"
    const val SETTINGS_SYNC_APPLIES_TO = "settings_sync_applies_to"
    const val SETTINGS_THEME_LIGHT = "settings_theme_light"
    const val SETTINGS_THEME_DARK = "settings_theme_dark"
    const val SETTINGS_THEME_SYSTEM = "settings_theme_system"
    const val SETTINGS_VOICE_BOOST_FORMAT = "settings_voice_boost_format"
    const val SETTINGS_VOICE_BOOST_MAX = "settings_voice_boost_max"
    const val SETTINGS_CHANGE_LIBRARY_BODY =
        "settings_change_library_body"
    const val SETTINGS_PRESET_MINIMALIST = "settings_preset_minimalist"

    // Settings presets.
    const val SETTINGS_PRESET_MAXIMALIST = "settings_preset_maximalist"

    // Preset card descriptions.
    const val SETTINGS_PRESET_MINIMALIST_DESC = "settings_preset_minimalist_desc"
    const val SETTINGS_PRESET_MAXIMALIST_DESC = "settings_preset_maximalist_desc"
    const val SETTINGS_PRESET_CUSTOM_DESC = "settings_preset_custom_desc"

    // Cover art modes
    const val SETTINGS_COVER_MODE_HIDDEN = "settings_cover_mode_hidden"
    const val SETTINGS_COVER_MODE_NORMAL = "settings_cover_mode_normal"
    const val SETTINGS_COVER_MODE_FULL_BACKGROUND = "settings_cover_mode_full_background"
    const val SETTINGS_COVER_MODE_HIDDEN_DESC = "settings_cover_mode_hidden_desc"
    const val SETTINGS_COVER_MODE_NORMAL_DESC = "settings_cover_mode_normal_desc"
    const val SETTINGS_COVER_MODE_FULL_BACKGROUND_DESC = "settings_cover_mode_full_background_desc"

    // Cover art sizes
    const val SETTINGS_COVER_SIZE_SMALL = "settings_cover_size_small"
    const val SETTINGS_COVER_SIZE_NORMAL = "settings_cover_size_normal"
    const val SETTINGS_COVER_SIZE_LARGE = "settings_cover_size_large"
    const val SETTINGS_COVER_SIZE_EXTRA_LARGE = "settings_cover_size_extra_large"

    // Overlay modes
    const val SETTINGS_OVERLAY_NONE = "settings_overlay_none"
    const val SETTINGS_OVERLAY_WHITE = "settings_overlay_white"
    const val SETTINGS_OVERLAY_BLACK = "settings_overlay_black"
    const val SETTINGS_OVERLAY_TINTED = "settings_overlay_tinted"
    const val SETTINGS_OVERLAY_CUSTOM_COLOR = "settings_overlay_custom_color"
    const val SETTINGS_OVERLAY_NONE_DESC = "settings_overlay_none_desc"
    const val SETTINGS_OVERLAY_WHITE_DESC = "settings_overlay_white_desc"
    const val SETTINGS_OVERLAY_BLACK_DESC = "settings_overlay_black_desc"
    const val SETTINGS_OVERLAY_TINTED_DESC = "settings_overlay_tinted_desc"
    const val SETTINGS_OVERLAY_CUSTOM_COLOR_DESC = "settings_overlay_custom_color_desc"

    // Loading label
    const val SETTINGS_LOADING = "settings_loading"

    // Jump-lock labels.
    const val SETTINGS_JUMP_LOCK_OFF = "settings_jump_lock_off"
    const val SETTINGS_JUMP_LOCK_15_SEC = "settings_jump_lock_15_sec"
    const val SETTINGS_JUMP_LOCK_30_SEC = "settings_jump_lock_30_sec"
    const val SETTINGS_JUMP_LOCK_1_MIN = "settings_jump_lock_1_min"
    const val SETTINGS_JUMP_LOCK_2_MIN = "settings_jump_lock_2_min"
    const val SETTINGS_JUMP_LOCK_5_MIN = "settings_jump_lock_5_min"

    // Custom palette row label.
    const val SETTINGS_CUSTOM_PALETTE = "settings_custom_palette"

    // Generic close button
    const val CLOSE = "close"

    // ========================================================================
    // Skin editor.
    // ========================================================================

    // Shared editor chrome.
    const val SKIN_EDITOR_TITLE = "skin_editor_title"
    const val SKIN_EDITOR_TOPBAR_UNDO = "skin_editor_topbar_undo"
    const val SKIN_EDITOR_TOPBAR_REDO = "skin_editor_topbar_redo"
    const val SKIN_EDITOR_ADD_ELEMENT = "skin_editor_add_element"
    const val SKIN_EDITOR_TOPBAR_MORE = "skin_editor_topbar_more"
    const val SKIN_EDITOR_MENU_DRIVE_MODE = "skin_editor_menu_drive_mode"
    const val SKIN_EDITOR_MENU_EXIT_DRIVE_MODE = "skin_editor_menu_exit_drive_mode"
    const val SKIN_EDITOR_MENU_PREVIEW_LANDSCAPE = "skin_editor_menu_preview_landscape"
    const val SKIN_EDITOR_MENU_PREVIEW_PORTRAIT = "skin_editor_menu_preview_portrait"
    const val SKIN_EDITOR_MENU_COPY_LAYOUT_TO_DRIVE = "skin_editor_menu_copy_layout_to_drive"
    const val SKIN_EDITOR_MENU_ELEMENTS = "skin_editor_menu_elements"
    const val SKIN_EDITOR_MENU_SKIN_BACKGROUND = "skin_editor_menu_skin_background"
    const val SKIN_EDITOR_MENU_THEME_COLORS = "skin_editor_menu_theme_colors"
    const val SKIN_EDITOR_MENU_SHOW_GRID = "skin_editor_menu_show_grid"
    const val SKIN_EDITOR_MENU_HIDE_GRID = "skin_editor_menu_hide_grid"
    const val SKIN_EDITOR_MENU_ENABLE_SNAPPING = "skin_editor_menu_enable_snapping"
    const val SKIN_EDITOR_MENU_DISABLE_SNAPPING = "skin_editor_menu_disable_snapping"
    const val SKIN_EDITOR_MENU_EDIT_JSON = "skin_editor_menu_edit_json"
    const val SKIN_EDITOR_MENU_SAVE_SHARE = "skin_editor_menu_save_share"
    const val SKIN_EDITOR_MENU_JUST_RECOLOR = "skin_editor_menu_just_recolor"
    const val SKIN_EDITOR_MENU_RESET_CHROME_POSITION =
        "skin_editor_menu_reset_chrome_position"
    const val SKIN_EDITOR_MENU_HELP = "skin_editor_menu_help"
    const val SKIN_EDITOR_LOAD_ERROR_FALLBACK = "skin_editor_load_error_fallback"
    const val SKIN_EDITOR_BACKGROUND_DIALOG_TITLE = "skin_editor_background_dialog_title"

    // Saved skin/export snackbars and errors.
    const val SKIN_EDITOR_EXPORT_SAVED = "skin_editor_export_saved"
    const val SKIN_EDITOR_EXPORT_SAVE_FAILED = "skin_editor_export_save_failed"
    const val SKIN_EDITOR_SHARE_SKIN_TITLE = "skin_editor_share_skin_title"
    const val SKIN_EDITOR_EXPORT_SHARED = "skin_editor_export_shared"
    const val SKIN_EDITOR_EXPORT_FAILED = "skin_editor_export_failed"
    const val SKIN_EDITOR_GALLERY_SUBMITTED = "skin_editor_gallery_submitted"
    const val SKIN_EDITOR_GALLERY_PENDING = "skin_editor_gallery_pending"
    const val SKIN_EDITOR_GALLERY_AUTH_HELP = "skin_editor_gallery_auth_help"
    const val SKIN_EDITOR_GALLERY_ACCOUNT_NAME = "skin_editor_gallery_account_name"
    const val SKIN_EDITOR_GALLERY_EMAIL = "skin_editor_gallery_email"
    const val SKIN_EDITOR_GALLERY_PASSWORD = "skin_editor_gallery_password"
    const val SKIN_EDITOR_GALLERY_SIGN_IN = "skin_editor_gallery_sign_in"
    const val SKIN_EDITOR_GALLERY_CREATE_ACCOUNT =
        "skin_editor_gallery_create_account"
    const val SKIN_EDITOR_GALLERY_RESET_PASSWORD =
        "skin_editor_gallery_reset_password"
    const val SKIN_EDITOR_GALLERY_UNAVAILABLE = "skin_editor_gallery_unavailable"
    const val SKIN_EDITOR_GALLERY_INVALID_DETAILS =
        "skin_editor_gallery_invalid_details"
    const val SKIN_EDITOR_GALLERY_RATE_LIMITED =
        "skin_editor_gallery_rate_limited"
    const val SKIN_EDITOR_GALLERY_SIGN_IN_REQUIRED =
        "skin_editor_gallery_sign_in_required"
    const val SKIN_EDITOR_GALLERY_INVALID_SKIN =
        "skin_editor_gallery_invalid_skin"
    const val SKIN_EDITOR_GALLERY_TOO_LARGE = "skin_editor_gallery_too_large"
    const val SKIN_EDITOR_GALLERY_SUBMIT_FAILED =
        "skin_editor_gallery_submit_failed"

    // Rename skin dialog.
    const val SKIN_EDITOR_RENAME_TITLE = "skin_editor_rename_title"
    const val SKIN_EDITOR_RENAME_FIELD_LABEL = "skin_editor_rename_field_label"

    // Add child-container prompt.
    const val SKIN_EDITOR_ADD_CHILD_TITLE = "skin_editor_add_child_title"
    const val SKIN_EDITOR_GENERIC_ERROR_TITLE = "skin_editor_generic_error_title"

    // Theme-color palette sheet.
    const val SKIN_EDITOR_THEME_COLORS_HELPER = "skin_editor_theme_colors_helper"
    const val SKIN_EDITOR_THEME_COLORS_CREATE = "skin_editor_theme_colors_create"
    const val SKIN_EDITOR_THEME_COLORS_AUTO_DARK =
        "skin_editor_theme_colors_auto_dark"
    const val SKIN_EDITOR_THEME_COLORS_NEW_SET_LABEL =
        "skin_editor_theme_colors_new_set_label"
    const val SKIN_EDITOR_THEME_COLORS_NEW_SET_BUTTON =
        "skin_editor_theme_colors_new_set_button"

    // Export flow.
    const val SKIN_EDITOR_EXPORT_RENAME_HINT = "skin_editor_export_rename_hint"
    const val SKIN_EDITOR_EXPORT_RENAME_BUTTON =
        "skin_editor_export_rename_button"
    const val SKIN_EDITOR_EXPORT_SAVE_TITLE = "skin_editor_export_save_title"
    const val SKIN_EDITOR_EXPORT_SAVE_SUBTITLE =
        "skin_editor_export_save_subtitle"
    const val SKIN_EDITOR_EXPORT_SHARE_TITLE = "skin_editor_export_share_title"
    const val SKIN_EDITOR_EXPORT_SHARE_SUBTITLE =
        "skin_editor_export_share_subtitle"
    const val SKIN_EDITOR_EXPORT_GALLERY_TITLE =
        "skin_editor_export_gallery_title"
    const val SKIN_EDITOR_EXPORT_GALLERY_SUBTITLE =
        "skin_editor_export_gallery_subtitle"
    const val SKIN_EDITOR_EXPORT_INCLUDE_BACKGROUND =
        "skin_editor_export_include_background"
    const val SKIN_EDITOR_EXPORT_INCLUDE_BACKGROUND_DESC =
        "skin_editor_export_include_background_desc"
    const val SKIN_EDITOR_EXPORT_INCLUDE_FONTS =
        "skin_editor_export_include_fonts"
    const val SKIN_EDITOR_EXPORT_INCLUDE_FONTS_DESC =
        "skin_editor_export_include_fonts_desc"

    // Gallery submission form.
    const val SKIN_EDITOR_GALLERY_HELPER = "skin_editor_gallery_helper"
    const val SKIN_EDITOR_GALLERY_NAME_LABEL = "skin_editor_gallery_name_label"
    const val SKIN_EDITOR_GALLERY_AUTHOR_LABEL =
        "skin_editor_gallery_author_label"
    const val SKIN_EDITOR_GALLERY_VERSION_LABEL =
        "skin_editor_gallery_version_label"
    const val SKIN_EDITOR_GALLERY_DESCRIPTION_LABEL =
        "skin_editor_gallery_description_label"
    const val SKIN_EDITOR_GALLERY_SUBMITTING =
        "skin_editor_gallery_submitting"
    const val SKIN_EDITOR_GALLERY_SUBMIT = "skin_editor_gallery_submit"

    // Emoji picker.
    const val SKIN_EDITOR_EMOJI_PICKER_TITLE = "skin_editor_emoji_picker_title"
    const val SKIN_EDITOR_EMOJI_SEARCH_LABEL = "skin_editor_emoji_search_label"
    const val SKIN_EDITOR_EMOJI_FAVORITES = "skin_editor_emoji_favorites"
    const val SKIN_EDITOR_EMOJI_NO_MATCHES = "skin_editor_emoji_no_matches"

    // Element list and selection surface.
    const val SKIN_EDITOR_ELEMENT_LIST_TOP_LEVEL_LOWER =
        "skin_editor_element_list_top_level_lower"
    const val SKIN_EDITOR_ELEMENT_LIST_TOP_LEVEL =
        "skin_editor_element_list_top_level"
    const val SKIN_EDITOR_ELEMENT_LIST_ROW_SUBTITLE =
        "skin_editor_element_list_row_subtitle"
    const val SKIN_EDITOR_ELEMENT_LIST_REORDER =
        "skin_editor_element_list_reorder"
    const val SKIN_EDITOR_ELEMENT_LIST_MOVE_UP =
        "skin_editor_element_list_move_up"
    const val SKIN_EDITOR_ELEMENT_LIST_MOVE_DOWN =
        "skin_editor_element_list_move_down"
    const val SKIN_EDITOR_ELEMENT_LIST_MOVE_TO_CONTAINER =
        "skin_editor_element_list_move_to_container"
    const val SKIN_EDITOR_UNSELECT = "skin_editor_unselect"
    const val SKIN_EDITOR_MOVE_CONTROLS = "skin_editor_move_controls"
    const val SKIN_EDITOR_UNTITLED_SKIN = "skin_editor_untitled_skin"
    const val SKIN_EDITOR_ADD_TO_CONTAINER_PROMPT =
        "skin_editor_add_to_container_prompt"
    const val SKIN_EDITOR_ADD_TO_CONTAINER_NO = "skin_editor_add_to_container_no"
    const val SKIN_EDITOR_SELECTION_COUNT = "skin_editor_selection_count"
    const val SKIN_EDITOR_GROUP_INTO_CONTAINER =
        "skin_editor_group_into_container"
    const val SKIN_EDITOR_DELETE_SELECTED = "skin_editor_delete_selected"
    const val SKIN_EDITOR_SELECTED_ITEMS_LABEL =
        "skin_editor_selected_items_label"
    const val SKIN_EDITOR_ALIGNMENT_LABEL = "skin_editor_alignment_label"
    const val SKIN_EDITOR_CONTROL_BAR_ATTRIBUTES =
        "skin_editor_control_bar_attributes"
    const val SKIN_EDITOR_CONTROL_BAR_DUPLICATE =
        "skin_editor_control_bar_duplicate"
    const val SKIN_EDITOR_CONTROL_BAR_SEND_FORWARD =
        "skin_editor_control_bar_send_forward"
    const val SKIN_EDITOR_CONTROL_BAR_SEND_BACK =
        "skin_editor_control_bar_send_back"
    const val SKIN_EDITOR_CONTROL_BAR_REMOVE_FROM_CONTAINER =
        "skin_editor_control_bar_remove_from_container"
    const val SKIN_EDITOR_ALIGN_LEFT = "skin_editor_align_left"
    const val SKIN_EDITOR_ALIGN_CENTER = "skin_editor_align_center"
    const val SKIN_EDITOR_ALIGN_RIGHT = "skin_editor_align_right"
    const val SKIN_EDITOR_ALIGN_TOP = "skin_editor_align_top"
    const val SKIN_EDITOR_ALIGN_MIDDLE = "skin_editor_align_middle"
    const val SKIN_EDITOR_ALIGN_BOTTOM = "skin_editor_align_bottom"
    const val SKIN_EDITOR_REMOVE_FROM_CONTAINER_TITLE =
        "skin_editor_remove_from_container_title"
    const val SKIN_EDITOR_REMOVE_FROM_CONTAINER_BODY =
        "skin_editor_remove_from_container_body"
    const val SKIN_EDITOR_REMOVE_FROM_CONTAINER_CONFIRM =
        "skin_editor_remove_from_container_confirm"

    // Attributes sheet labels and sections.
    const val SKIN_EDITOR_ATTR_CLEAR = "skin_editor_attr_clear"
    const val SKIN_EDITOR_ATTR_TITLE = "skin_editor_attr_title"
    const val SKIN_EDITOR_ATTR_ELEMENT_NAME = "skin_editor_attr_element_name"
    const val SKIN_EDITOR_ATTR_POSITION_SIZE = "skin_editor_attr_position_size"
    const val SKIN_EDITOR_ATTR_POSITION_HELPER = "skin_editor_attr_position_helper"
    const val SKIN_EDITOR_ATTR_X = "skin_editor_attr_x"
    const val SKIN_EDITOR_ATTR_Y = "skin_editor_attr_y"
    const val SKIN_EDITOR_ATTR_WIDTH = "skin_editor_attr_width"
    const val SKIN_EDITOR_ATTR_HEIGHT = "skin_editor_attr_height"
    const val SKIN_EDITOR_ATTR_BUTTON_SECTION = "skin_editor_attr_button_section"
    const val SKIN_EDITOR_ATTR_BUTTON_TEXT = "skin_editor_attr_button_text"
    const val SKIN_EDITOR_ATTR_SHAPE = "skin_editor_attr_shape"
    const val SKIN_EDITOR_ATTR_ACTION = "skin_editor_attr_action"
    const val SKIN_EDITOR_ATTR_SECONDS = "skin_editor_attr_seconds"
    const val SKIN_EDITOR_ATTR_PROGRESS_BAR_SECTION =
        "skin_editor_attr_progress_bar_section"
    const val SKIN_EDITOR_ATTR_PROGRESS_INTERACTIVE =
        "skin_editor_attr_progress_interactive"
    const val SKIN_EDITOR_ATTR_CONTENT_SECTION =
        "skin_editor_attr_content_section"
    const val SKIN_EDITOR_ATTR_DATA_BINDING = "skin_editor_attr_data_binding"
    const val SKIN_EDITOR_ATTR_TEXT_FORMAT = "skin_editor_attr_text_format"
    const val SKIN_EDITOR_ATTR_TEXT_STYLE_SECTION =
        "skin_editor_attr_text_style_section"
    const val SKIN_EDITOR_ATTR_FONT_SIZE = "skin_editor_attr_font_size"
    const val SKIN_EDITOR_ATTR_TEXT_ALIGN = "skin_editor_attr_text_align"
    const val SKIN_EDITOR_ATTR_APPEARANCE_SECTION =
        "skin_editor_attr_appearance_section"
    const val SKIN_EDITOR_ATTR_TEXT_COLOR = "skin_editor_attr_text_color"
    const val SKIN_EDITOR_ATTR_TINT = "skin_editor_attr_tint"
    const val SKIN_EDITOR_ATTR_BORDER_COLOR = "skin_editor_attr_border_color"

    // String keys
    const val SKIN_EDITOR_ATTR_ACTIVE_COLOR = "skin_editor_attr_active_color"
    const val SKIN_EDITOR_ATTR_INACTIVE_COLOR = "skin_editor_attr_inactive_color"
    const val SKIN_EDITOR_ATTR_LAYOUT_SECTION = "skin_editor_attr_layout_section"
    const val SKIN_EDITOR_ATTR_ARRANGEMENT = "skin_editor_attr_arrangement"
    const val SKIN_EDITOR_ATTR_GAP = "skin_editor_attr_gap"
    const val SKIN_EDITOR_ATTR_PADDING = "skin_editor_attr_padding"
    const val SKIN_EDITOR_ATTR_NO_CONTENT_SPECIFIC = "skin_editor_attr_no_content_specific"
    const val SKIN_EDITOR_ATTR_IMAGE_SECTION = "skin_editor_attr_image_section"
    const val SKIN_EDITOR_ATTR_BACKGROUND_SECTION = "skin_editor_attr_background_section"
    const val SKIN_EDITOR_ATTR_SET = "skin_editor_attr_set"
    const val SKIN_EDITOR_BACKGROUND_APPLY = "skin_editor_background_apply"
    const val SKIN_EDITOR_BACKGROUND_NO_IMAGE = "skin_editor_background_no_image"
    const val SKIN_EDITOR_BACKGROUND_CLEAR_IMAGE = "skin_editor_background_clear_image"
    const val SKIN_EDITOR_BACKGROUND_IMPORT_FAILED = "skin_editor_background_import_failed"
    const val SKIN_EDITOR_BACKGROUND_CHOOSE_IMAGE = "skin_editor_background_choose_image"
    const val SKIN_EDITOR_BACKGROUND_IMAGE_HELPER = "skin_editor_background_image_helper"
    const val SKIN_EDITOR_BACKGROUND_MODE_COLOR = "skin_editor_background_mode_color"
    const val SKIN_EDITOR_BACKGROUND_MODE_GRADIENT = "skin_editor_background_mode_gradient"
    const val SKIN_EDITOR_COLOR_PREVIEW = "skin_editor_color_preview"
    const val SKIN_EDITOR_GRADIENT_COLOR_STOPS = "skin_editor_gradient_color_stops"
    const val SKIN_EDITOR_GRADIENT_REMOVE_STOP = "skin_editor_gradient_remove_stop"
    const val SKIN_EDITOR_GRADIENT_ADD_STOP = "skin_editor_gradient_add_stop"
    const val SKIN_EDITOR_GRADIENT_ANGLE = "skin_editor_gradient_angle"
    const val SKIN_EDITOR_GRADIENT_TYPE_LABEL = "skin_editor_gradient_type_label"
    const val SKIN_EDITOR_GRADIENT_LINEAR = "skin_editor_gradient_linear"
    const val SKIN_EDITOR_GRADIENT_RADIAL = "skin_editor_gradient_radial"
    const val SKIN_EDITOR_GRADIENT_SWEEP = "skin_editor_gradient_sweep"
    const val SKIN_EDITOR_DROPDOWN_NONE = "skin_editor_dropdown_none"
    const val SKIN_EDITOR_ELEMENT_TYPE_TEXT = "skin_editor_element_type_text"
    const val SKIN_EDITOR_ELEMENT_TYPE_COVER = "skin_editor_element_type_cover"
    const val SKIN_EDITOR_ELEMENT_TYPE_RECTANGLE = "skin_editor_element_type_rectangle"
    const val SKIN_EDITOR_ELEMENT_TYPE_CONTAINER = "skin_editor_element_type_container"
    const val SKIN_EDITOR_DATA_BINDING_BOOK_TITLE = "skin_editor_data_binding_book_title"
    const val SKIN_EDITOR_DATA_BINDING_BOOK_AUTHOR = "skin_editor_data_binding_book_author"
    const val SKIN_EDITOR_DATA_BINDING_CURRENT_TIME = "skin_editor_data_binding_current_time"
    const val SKIN_EDITOR_DATA_BINDING_TOTAL_TIME = "skin_editor_data_binding_total_time"
    const val SKIN_EDITOR_DATA_BINDING_PLAYBACK_POSITION = "skin_editor_data_binding_playback_position"
    const val SKIN_EDITOR_DATA_BINDING_PLAYBACK_STATE = "skin_editor_data_binding_playback_state"
    const val SKIN_EDITOR_DATA_BINDING_PLAYBACK_SPEED = "skin_editor_data_binding_playback_speed"
    const val SKIN_EDITOR_DATA_BINDING_CHAPTER_TITLE = "skin_editor_data_binding_chapter_title"
    const val SKIN_EDITOR_DATA_BINDING_CHAPTER_NUMBER = "skin_editor_data_binding_chapter_number"
    const val SKIN_EDITOR_ACTION_PLAY_PAUSE = "skin_editor_action_play_pause"
    const val SKIN_EDITOR_ACTION_PLAY = "skin_editor_action_play"
    const val SKIN_EDITOR_ACTION_PAUSE = "skin_editor_action_pause"
    const val SKIN_EDITOR_ACTION_BACK_30 = "skin_editor_action_back_30"
    const val SKIN_EDITOR_ACTION_FORWARD_30 = "skin_editor_action_forward_30"
    const val SKIN_EDITOR_ACTION_BACK_CUSTOM = "skin_editor_action_back_custom"
    const val SKIN_EDITOR_ACTION_FORWARD_CUSTOM = "skin_editor_action_forward_custom"
    const val SKIN_EDITOR_ACTION_PREV_CHAPTER = "skin_editor_action_prev_chapter"
    const val SKIN_EDITOR_ACTION_NEXT_CHAPTER = "skin_editor_action_next_chapter"
    const val SKIN_EDITOR_ACTION_SPEED_SELECTOR = "skin_editor_action_speed_selector"
    const val SKIN_EDITOR_ACTION_SLEEP_TIMER = "skin_editor_action_sleep_timer"
    const val SKIN_EDITOR_ACTION_BOOKMARK = "skin_editor_action_bookmark"
    const val SKIN_EDITOR_BUTTON_SHAPE_DEFAULT = "skin_editor_button_shape_default"
    const val SKIN_EDITOR_BUTTON_SHAPE_CIRCLE = "skin_editor_button_shape_circle"
    const val SKIN_EDITOR_BUTTON_SHAPE_ROUNDED = "skin_editor_button_shape_rounded"
    const val SKIN_EDITOR_BUTTON_SHAPE_SQUARE = "skin_editor_button_shape_square"
    const val SKIN_EDITOR_TEXT_ALIGN_LEFT = "skin_editor_text_align_left"
    const val SKIN_EDITOR_TEXT_ALIGN_CENTER = "skin_editor_text_align_center"
    const val SKIN_EDITOR_TEXT_ALIGN_RIGHT = "skin_editor_text_align_right"
    const val SKIN_EDITOR_LAYOUT_DIR_FREEFORM = "skin_editor_layout_dir_freeform"
    const val SKIN_EDITOR_LAYOUT_DIR_HORIZONTAL = "skin_editor_layout_dir_horizontal"
    const val SKIN_EDITOR_LAYOUT_DIR_VERTICAL = "skin_editor_layout_dir_vertical"
    const val SKIN_EDITOR_LAYOUT_DIR_ARC = "skin_editor_layout_dir_arc"
    const val SKIN_EDITOR_LAYOUT_MODE_PORTRAIT = "skin_editor_layout_mode_portrait"
    const val SKIN_EDITOR_LAYOUT_MODE_LANDSCAPE = "skin_editor_layout_mode_landscape"
    const val SKIN_EDITOR_LAYOUT_MODE_DRIVE_PORTRAIT = "skin_editor_layout_mode_drive_portrait"
    const val SKIN_EDITOR_LAYOUT_MODE_DRIVE_LANDSCAPE = "skin_editor_layout_mode_drive_landscape"
    const val PLAYER_MENU_UNDO_LAST_JUMP = "player_menu_undo_last_jump"
    const val SEND_FEEDBACK = "send_feedback"
    const val FEEDBACK_DIALOG_TITLE = "feedback_dialog_title"
    const val FEEDBACK_CATEGORY = "feedback_category"
    const val FEEDBACK_CATEGORY_BUG = "feedback_category_bug"
    const val FEEDBACK_CATEGORY_SUGGESTION = "feedback_category_suggestion"
    const val FEEDBACK_CATEGORY_COMMENT = "feedback_category_comment"
    const val FEEDBACK_DESCRIBE = "feedback_describe"
    const val FEEDBACK_BOOK_USER_DATA = "feedback_book_user_data"
    const val FEEDBACK_BOOK_USER_DATA_DESC = "feedback_book_user_data_desc"
    const val FEEDBACK_LOG_DATA = "feedback_log_data"
    const val FEEDBACK_LOG_DATA_DESC = "feedback_log_data_desc"
    const val FEEDBACK_REPORT_BY_VOICE = "feedback_report_by_voice"
    const val OVERFLOW_MENU_CD = "overflow_menu_cd"
    const val PLAYER_BUG_REPORT_MENU_ITEM = "player_bug_report_menu_item"
    const val PLAYER_BUG_REPORT_SUCCESS_TITLE = "player_bug_report_success_title"
    const val PLAYER_BUG_REPORT_FAILURE_TITLE = "player_bug_report_failure_title"
    const val PLAYER_BUG_REPORT_SUCCESS_BODY = "player_bug_report_success_body"
    const val PLAYER_BUG_REPORT_FAILURE_FALLBACK = "player_bug_report_failure_fallback"
    const val PLAYER_INCOMPLETE_DOWNLOAD_TITLE = "player_incomplete_download_title"
    const val PLAYER_INCOMPLETE_DOWNLOAD_REPAIR = "player_incomplete_download_repair"
    const val PLAYER_JUMP_LOCK_HOLD_TO_UNLOCK = "player_jump_lock_hold_to_unlock"
    const val HISTORY_DIALOG_TAB_HISTORY = "history_dialog_tab_history"
    const val HISTORY_DIALOG_TAB_BOOKMARKS = "history_dialog_tab_bookmarks"
    const val HISTORY_DIALOG_ADD_BOOKMARK_CD = "history_dialog_add_bookmark_cd"
    const val HISTORY_DIALOG_NO_HISTORY = "history_dialog_no_history"
    const val HISTORY_DIALOG_NO_BOOKMARKS = "history_dialog_no_bookmarks"
    const val HISTORY_DIALOG_CREATED = "history_dialog_created"
    const val HISTORY_DIALOG_CHAPTER_NUMBER = "history_dialog_chapter_number"
    const val HISTORY_DIALOG_EDIT_BOOKMARK_CD = "history_dialog_edit_bookmark_cd"
    const val HISTORY_DIALOG_DELETE_BOOKMARK_CD = "history_dialog_delete_bookmark_cd"
    const val HISTORY_DIALOG_JUMP_TO_BOOKMARK_CD = "history_dialog_jump_to_bookmark_cd"
    const val HISTORY_DIALOG_EDIT_BOOKMARK_TITLE = "history_dialog_edit_bookmark_title"
    const val HISTORY_DIALOG_TITLE_LABEL = "history_dialog_title_label"
    const val HISTORY_DIALOG_TITLE_PLACEHOLDER = "history_dialog_title_placeholder"
    const val HISTORY_DIALOG_NOTE_LABEL = "history_dialog_note_label"
    const val HISTORY_DIALOG_NOTE_PLACEHOLDER = "history_dialog_note_placeholder"
    const val HISTORY_DIALOG_BOOK_TIME = "history_dialog_book_time"
    const val HISTORY_DIALOG_REAL_TIME = "history_dialog_real_time"
    const val HISTORY_DIALOG_LISTENING_SESSION_CD = "history_dialog_listening_session_cd"
    const val HISTORY_DIALOG_TODAY = "history_dialog_today"
    const val HISTORY_DIALOG_YESTERDAY = "history_dialog_yesterday"
    const val HISTORY_DIALOG_DELETE_DAY_CD = "history_dialog_delete_day_cd"
    const val HISTORY_DIALOG_ANOTHER_DEVICE = "history_dialog_another_device"
    const val HISTORY_DIALOG_SYNC_FROM = "history_dialog_sync_from"
    const val HISTORY_DIALOG_CONFLICT_WITH = "history_dialog_conflict_with"
    const val HISTORY_DIALOG_POSITION = "history_dialog_position"
    const val HISTORY_DIALOG_DELETE_EVENT_CD = "history_dialog_delete_event_cd"
    const val CHARACTER_EDITOR_REL_FRIEND = "character_editor_rel_friend"
    const val CHARACTER_EDITOR_REL_ENEMY = "character_editor_rel_enemy"
    const val CHARACTER_EDITOR_REL_FAMILY = "character_editor_rel_family"
    const val CHARACTER_EDITOR_REL_ALLY = "character_editor_rel_ally"
    const val CHARACTER_EDITOR_REL_RIVAL = "character_editor_rel_rival"
    const val CHARACTER_EDITOR_REL_MENTOR = "character_editor_rel_mentor"
    const val CHARACTER_EDITOR_REL_STUDENT = "character_editor_rel_student"
    const val CHARACTER_EDITOR_REL_PARTNER = "character_editor_rel_partner"
    const val CHARACTER_EDITOR_REL_COLLEAGUE = "character_editor_rel_colleague"
    const val CHARACTER_EDITOR_REL_GROUP = "character_editor_rel_group"
    const val CHARACTER_EDITOR_RELATIONSHIP_LABEL = "character_editor_relationship_label"
    const val CHARACTER_EDITOR_RELATIONSHIP_PLACEHOLDER = "character_editor_relationship_placeholder"
    const val CHARACTER_EDITOR_CONTEXT_PLACEHOLDER = "character_editor_context_placeholder"
    const val CHARACTER_EDITOR_DELETE_TITLE = "character_editor_delete_title"
    const val CHARACTER_EDITOR_DELETE_MESSAGE = "character_editor_delete_message"
    const val CHARACTER_EDITOR_EDIT_TITLE = "character_editor_edit_title"
    const val CHARACTER_EDITOR_ADD_TITLE = "character_editor_add_title"
    const val CHARACTER_EDITOR_NAME_LABEL = "character_editor_name_label"
    const val CHARACTER_EDITOR_SUMMARY_LABEL = "character_editor_summary_label"
    const val CHARACTER_EDITOR_SUMMARY_PLACEHOLDER = "character_editor_summary_placeholder"
    const val CHARACTER_EDITOR_REMOVE_CD = "character_editor_remove_cd"
    const val CHARACTER_EDITOR_NOTE_PLACEHOLDER = "character_editor_note_placeholder"
    const val CHARACTER_EDITOR_ADD_NOTE_CD = "character_editor_add_note_cd"
    const val CHARACTER_EDITOR_RELATED_CHARACTERS = "character_editor_related_characters"
    const val CHARACTER_EDITOR_ADD_CHARACTER_LABEL = "character_editor_add_character_label"
    const val CHARACTER_EDITOR_APPEARS_ACROSS_SERIES = "character_editor_appears_across_series"
    const val CHARACTER_EDITOR_MAKE_PUBLIC = "character_editor_make_public"
    const val FIX_MATCH_TITLE_DIALOG = "fix_match_title_dialog"
    const val FIX_MATCH_TITLE_LABEL = "fix_match_title_label"
    const val FIX_MATCH_CLEAR_TITLE_CD = "fix_match_clear_title_cd"
    const val FIX_MATCH_AUTHOR_LABEL = "fix_match_author_label"
    const val FIX_MATCH_CLEAR_AUTHOR_CD = "fix_match_clear_author_cd"
    const val FIX_MATCH_SEARCH_BUTTON = "fix_match_search_button"
    const val FIX_MATCH_NO_RESULTS = "fix_match_no_results"
    const val FIX_MATCH_UNKNOWN_AUTHOR = "fix_match_unknown_author"
    const val FIX_MATCH_DISMISS_BUTTON = "fix_match_dismiss_button"
    const val FIX_MATCH_BATCH_PROGRESS = "fix_match_batch_progress"
    const val FIX_MATCH_APPLYING = "fix_match_applying"
    const val FIX_MATCH_SEARCHING = "fix_match_searching"
    const val FIX_MATCH_NO_MATCH_BUTTON = "fix_match_no_match_button"
    const val FIX_MATCH_SKIP_BUTTON = "fix_match_skip_button"
    const val FIX_MATCH_UNKNOWN_TITLE = "fix_match_unknown_title"
    const val FIX_MATCH_FILES_SCORE = "fix_match_files_score"
    const val FIX_MATCH_STRONG_MATCH_CD = "fix_match_strong_match_cd"
    const val FIX_MATCH_BATCH_COMPLETE_TITLE = "fix_match_batch_complete_title"
    const val FIX_MATCH_PROCESSED = "fix_match_processed"
    const val FIX_MATCH_MATCHED = "fix_match_matched"
    const val FIX_MATCH_SKIPPED = "fix_match_skipped"
    const val CONTRIBUTION_EDIT_TITLE = "contribution_edit_title"
    const val CONTRIBUTION_EDIT_DESCRIPTION_TEXT = "contribution_edit_description_text"
    const val CONTRIBUTION_EDIT_NARRATOR_LABEL = "contribution_edit_narrator_label"
    const val CONTRIBUTION_EDIT_SERIES_LABEL = "contribution_edit_series_label"
    const val CONTRIBUTION_EDIT_SERIES_NUMBER_LABEL = "contribution_edit_series_number_label"
    const val CONTRIBUTION_EDIT_GENRE_LABEL = "contribution_edit_genre_label"
    const val CONTRIBUTION_EDIT_DESCRIPTION_LABEL = "contribution_edit_description_label"
    const val CONTRIBUTION_EDIT_SUBMIT_BUTTON = "contribution_edit_submit_button"
    const val CONFIG_SCAN_QR_CODE = "config_scan_qr_code"
    const val CONFIG_CONNECTING = "config_connecting"

    const val CONFIG_CONNECT = "config_connect"
    const val CONFIG_CONNECTED_SUCCESS = "config_connected_success"
    const val CONFIG_CONNECTION_FAILED = "config_connection_failed"
    const val CONFIG_SERVER_URL_LABEL = "config_server_url_label"
    const val CONFIG_ACCESS_TOKEN_LABEL = "config_access_token_label"
    const val CONFIG_ACCOUNT_EMAIL_LABEL = "config_account_email_label"
    const val CONFIG_UPDATING_EXISTING = "config_updating_existing"
    const val CONFIG_CONNECTED_SNACKBAR = "config_connected_snackbar"
    const val DRIVE_SIGN_IN_AS = "drive_sign_in_as"
    const val DRIVE_SIGN_IN_NOT_GRANTED = "drive_sign_in_not_granted"
    const val DRIVE_SIGN_IN_NO_TOKEN = "drive_sign_in_no_token"
    const val DRIVE_SIGN_IN_NEEDS_RETRY = "drive_sign_in_needs_retry"
    const val DRIVE_SIGN_IN_FAILED_GENERIC = "drive_sign_in_failed_generic"
    const val PLEX_NO_MUSIC_LIBRARIES = "plex_no_music_libraries"
    const val PLEX_LIST_LIBRARIES_FAILED = "plex_list_libraries_failed"
    const val PLEX_FETCH_LIBRARIES_FAILED = "plex_fetch_libraries_failed"
    const val PLEX_NO_SERVERS = "plex_no_servers"
    const val PLEX_LIST_SERVERS_FAILED = "plex_list_servers_failed"
    const val PLEX_LOAD_SERVERS_FAILED = "plex_load_servers_failed"
    const val PLEX_NO_CONNECTION_URLS = "plex_no_connection_urls"
    const val PLEX_PIN_INVALID_RESPONSE = "plex_pin_invalid_response"
    const val PLEX_PIN_SERVER_STATUS = "plex_pin_server_status"
    const val PLEX_START_AUTH_FAILED = "plex_start_auth_failed"
    const val LITE_HELP_TITLE = "lite_help_title"
    const val LITE_HELP_SUMMARY = "lite_help_summary"
    const val LITE_HELP_STEP_URL = "lite_help_step_url"
    const val LITE_HELP_STEP_SIGNIN = "lite_help_step_signin"
    const val LITE_HELP_STEP_CONNECTED = "lite_help_step_connected"
    const val AUTH_QR_MISMATCH = "auth_qr_mismatch"
    const val AUTH_QR_NO_INFO = "auth_qr_no_info"
    const val AUTH_QR_AUTH_NO_URL = "auth_qr_auth_no_url"
    const val AUTH_QR_OTP_VERIFY_FAILED = "auth_qr_otp_verify_failed"
    const val AUTH_SIGN_IN_FAILED = "auth_sign_in_failed"
    const val AUTH_OPEN_DEFAULT_SERVER = "auth_open_default_server"
    const val CONFIG_DRIVE_SIGNED_IN_SUCCESS = "config_drive_signed_in_success"
    const val CONFIG_DROPBOX_SIGN_IN_BUTTON = "config_dropbox_sign_in_button"
    const val CONFIG_DROPBOX_OR_TOKEN = "config_dropbox_or_token"
    const val CONFIG_DROPBOX_SIGNED_IN_SUCCESS = "config_dropbox_signed_in_success"
    const val CONFIG_ABS_SIGN_IN_BUTTON = "config_abs_sign_in_button"
    const val CONFIG_ABS_SIGN_IN_HINT = "config_abs_sign_in_hint"
    const val CONFIG_ABS_SIGNED_IN_SUCCESS = "config_abs_signed_in_success"
    const val CONFIG_ABS_LIBRARY_CHOSEN = "config_abs_library_chosen"
    const val CONFIG_ADVANCED_MANUAL_SETUP = "config_advanced_manual_setup"
    const val CONFIG_DROPBOX_SIGNIN_UNAVAILABLE = "config_dropbox_signin_unavailable"
    const val CONFIG_DROPBOX_FOLDER_CHOSEN = "config_dropbox_folder_chosen"
    const val CONFIG_DRIVE_SIGNIN_UNAVAILABLE = "config_drive_signin_unavailable"
    const val CONFIG_DRIVE_FOLDER_CHOSEN = "config_drive_folder_chosen"
    const val BROWSE_ADD_FOLDER_TITLE = "browse_add_folder_title"
    const val BROWSE_ADD_FOLDER_ALL = "browse_add_folder_all"
    const val BROWSE_ADD_FOLDER_ALL_DESC = "browse_add_folder_all_desc"
    const val BROWSE_ADD_FOLDER_ONE = "browse_add_folder_one"
    const val BROWSE_ADD_FOLDER_ONE_DESC = "browse_add_folder_one_desc"
    const val BROWSE_IMPORT_RESULT_ALL = "browse_import_result_all"
    const val BROWSE_IMPORT_RESULT_PARTIAL = "browse_import_result_partial"
    const val BROWSE_IMPORT_LIST_FAILED = "browse_import_list_failed"
    const val BOOK_DETAILS_ERROR_REPORT_PREFACE = "book_details_error_report_preface"
    const val CONFIG_CHOOSE_FOLDER_BUTTON = "config_choose_folder_button"
    const val CONFIG_FOLDER_DIALOG_TITLE = "config_folder_dialog_title"
    const val CONFIG_FOLDER_DIALOG_USE_CURRENT = "config_folder_dialog_use_current"
    const val CONFIG_FOLDER_DIALOG_EMPTY = "config_folder_dialog_empty"
    const val CONFIG_FOLDER_DIALOG_ERROR = "config_folder_dialog_error"
    const val CONFIG_DRIVE_FOLDER_ROOT = "config_drive_folder_root"
    const val CONFIG_DROPBOX_FOLDER_ROOT = "config_dropbox_folder_root"
    const val CONFIG_DROPBOX_CHECK_TOKEN_BUTTON = "config_dropbox_check_token_button"
    const val CONFIG_DROPBOX_CHECK_TOKEN_ERROR = "config_dropbox_check_token_error"
    const val CONFIG_ABS_CHOOSE_LIBRARY_BUTTON = "config_abs_choose_library_button"
    const val CONFIG_ABS_LIBRARY_DIALOG_TITLE = "config_abs_library_dialog_title"
    const val CONFIG_ABS_LIBRARY_LOAD_ERROR = "config_abs_library_load_error"
    const val CONFIG_ABS_LIBRARY_EMPTY = "config_abs_library_empty"
    const val CONFIG_OPEN_THIS_SERVER = "config_open_this_server"
    const val CONFIG_ABS_TITLE = "config_abs_title"
    const val CONFIG_ABS_BODY = "config_abs_body"
    const val CONFIG_ABS_HELP_TITLE = "config_abs_help_title"
    const val CONFIG_ABS_HELP_SUMMARY = "config_abs_help_summary"
    const val CONFIG_ABS_HELP_STEP_1 = "config_abs_help_step_1"
    const val CONFIG_ABS_HELP_STEP_2 = "config_abs_help_step_2"
    const val CONFIG_ABS_HELP_STEP_3 = "config_abs_help_step_3"
    const val CONFIG_ABS_HELP_LINK_DOCS = "config_abs_help_link_docs"
    const val CONFIG_ABS_HELP_LINK_DEMO = "config_abs_help_link_demo"
    const val CONFIG_ABS_API_TOKEN_LABEL = "config_abs_api_token_label"
    const val CONFIG_ABS_API_TOKEN_SUPPORTING = "config_abs_api_token_supporting"
    const val CONFIG_ABS_LOGIN_WEBVIEW_BUTTON = "config_abs_login_webview_button"
    const val CONFIG_ABS_LIBRARY_ID_LABEL = "config_abs_library_id_label"
    const val CONFIG_ABS_LIBRARY_ID_SUPPORTING = "config_abs_library_id_supporting"
    const val CONFIG_ABS_LOGIN_DIALOG_TITLE = "config_abs_login_dialog_title"
    const val CONFIG_ABS_QR_ERROR = "config_abs_qr_error"
    const val CONFIG_GDRIVE_TITLE = "config_gdrive_title"
    const val CONFIG_GDRIVE_BODY_1 = "config_gdrive_body_1"
    const val CONFIG_GDRIVE_BODY_2 = "config_gdrive_body_2"
    const val CONFIG_GDRIVE_HELP_TITLE = "config_gdrive_help_title"
    const val CONFIG_GDRIVE_HELP_SUMMARY = "config_gdrive_help_summary"
    const val CONFIG_GDRIVE_HELP_STEP_1 = "config_gdrive_help_step_1"
    const val CONFIG_GDRIVE_HELP_STEP_2 = "config_gdrive_help_step_2"
    const val CONFIG_GDRIVE_HELP_STEP_3 = "config_gdrive_help_step_3"
    const val CONFIG_GDRIVE_HELP_STEP_4 = "config_gdrive_help_step_4"
    const val CONFIG_GDRIVE_HELP_LINK_OAUTH = "config_gdrive_help_link_oauth"
    const val CONFIG_GDRIVE_HELP_LINK_DRIVE = "config_gdrive_help_link_drive"
    const val CONFIG_GDRIVE_FOLDER_ID_LABEL = "config_gdrive_folder_id_label"
    const val CONFIG_GDRIVE_FOLDER_ID_SUPPORTING = "config_gdrive_folder_id_supporting"
    const val CONFIG_GDRIVE_FOLDER_LABEL_LABEL = "config_gdrive_folder_label_label"
    const val CONFIG_GDRIVE_QR_ERROR = "config_gdrive_qr_error"
    const val CONFIG_PLEX_TITLE = "config_plex_title"
    const val CONFIG_PLEX_BODY = "config_plex_body"
    const val CONFIG_PLEX_HELP_TITLE = "config_plex_help_title"
    const val CONFIG_PLEX_HELP_SUMMARY = "config_plex_help_summary"
    const val CONFIG_PLEX_HELP_STEP_1 = "config_plex_help_step_1"
    const val CONFIG_PLEX_HELP_STEP_2 = "config_plex_help_step_2"
    const val CONFIG_PLEX_HELP_STEP_3 = "config_plex_help_step_3"
    const val CONFIG_PLEX_HELP_LINK_TOKEN = "config_plex_help_link_token"
    const val CONFIG_PLEX_HELP_LINK_WEB = "config_plex_help_link_web"
    const val CONFIG_PLEX_SERVER_URL_SUPPORTING = "config_plex_server_url_supporting"
    const val CONFIG_PLEX_TOKEN_LABEL = "config_plex_token_label"
    const val CONFIG_PLEX_TOKEN_SUPPORTING = "config_plex_token_supporting"
    const val CONFIG_PLEX_LIBRARY_KEY_LABEL = "config_plex_library_key_label"
    const val CONFIG_PLEX_LIBRARY_KEY_SUPPORTING = "config_plex_library_key_supporting"
    const val CONFIG_PLEX_QR_ERROR = "config_plex_qr_error"
    const val CONFIG_PLEX_SIGN_IN_BUTTON = "config_plex_sign_in_button"
    const val CONFIG_PLEX_SELECT_SERVER = "config_plex_select_server"
    const val CONFIG_PLEX_SELECT_LIBRARY = "config_plex_select_library"
    const val CONFIG_PLEX_LOGIN_DIALOG_TITLE = "config_plex_login_dialog_title"
    const val CONFIG_PLEX_MANUAL_HEADER = "config_plex_manual_header"
    const val CONFIG_PLEX_HELP_PLUGIN_TITLE = "config_plex_help_plugin_title"
    const val CONFIG_PLEX_HELP_PLUGIN_DESC = "config_plex_help_plugin_desc"
    const val CONFIG_PLEX_HELP_PLUGIN_LINK = "config_plex_help_plugin_link"
    const val CONFIG_DROPBOX_TITLE = "config_dropbox_title"
    const val CONFIG_DROPBOX_BODY_1 = "config_dropbox_body_1"
    const val CONFIG_DROPBOX_BODY_2 = "config_dropbox_body_2"
    const val CONFIG_DROPBOX_HELP_TITLE = "config_dropbox_help_title"
    const val CONFIG_DROPBOX_HELP_SUMMARY = "config_dropbox_help_summary"
    const val CONFIG_DROPBOX_HELP_STEP_1 = "config_dropbox_help_step_1"
    const val CONFIG_DROPBOX_HELP_STEP_2 = "config_dropbox_help_step_2"
    const val CONFIG_DROPBOX_HELP_STEP_3 = "config_dropbox_help_step_3"
    const val CONFIG_DROPBOX_HELP_STEP_4 = "config_dropbox_help_step_4"
    const val CONFIG_DROPBOX_HELP_LINK_CONSOLE = "config_dropbox_help_link_console"
    const val CONFIG_DROPBOX_HELP_LINK_FILES = "config_dropbox_help_link_files"
    const val CONFIG_DROPBOX_FOLDER_PATH_LABEL = "config_dropbox_folder_path_label"
    const val CONFIG_DROPBOX_QR_ERROR = "config_dropbox_qr_error"

    // Backend detail
    const val BACKEND_DETAIL_NOT_CONNECTED = "backend_detail_not_connected"
    const val BACKEND_DETAIL_SIGN_IN_AGAIN = "backend_detail_sign_in_again"
    const val BACKEND_DETAIL_RECONNECT = "backend_detail_reconnect"
    const val BACKEND_DETAIL_EDIT_CONNECTION = "backend_detail_edit_connection"
    const val BACKEND_DETAIL_SHARE_CONNECTION = "backend_detail_share_connection"
    const val BACKEND_DETAIL_OPEN_WEB_PAGE = "backend_detail_open_web_page"
    const val BACKEND_DETAIL_DISCONNECT = "backend_detail_disconnect"
    const val BACKEND_DETAIL_SHARE_QR_TEXT = "backend_detail_share_qr_text"
    const val BACKEND_DETAIL_DISCONNECT_TITLE = "backend_detail_disconnect_title"
    const val BACKEND_DETAIL_DISCONNECT_TEXT = "backend_detail_disconnect_text"
    const val BACKEND_DETAIL_CONNECTION_DETAILS = "backend_detail_connection_details"
    const val BACKEND_DETAIL_API_URL_LABEL = "backend_detail_api_url_label"
    const val BACKEND_DETAIL_NOT_CONFIGURED = "backend_detail_not_configured"
    const val BACKEND_DETAIL_USER_LABEL = "backend_detail_user_label"
    const val BACKEND_DETAIL_STATUS_LABEL = "backend_detail_status_label"
    const val BACKEND_DETAIL_REACHABLE = "backend_detail_reachable"
    const val BACKEND_DETAIL_NOT_REACHABLE = "backend_detail_not_reachable"
    const val BACKEND_DETAIL_LISTENING_STATS = "backend_detail_listening_stats"
    const val BACKEND_DETAIL_TOTAL_TIME = "backend_detail_total_time"
    const val BACKEND_DETAIL_TODAY = "backend_detail_today"
    const val BACKEND_DETAIL_STATS_ERROR = "backend_detail_stats_error"
    const val BACKEND_DETAIL_RECENT_ACTIVITY = "backend_detail_recent_activity"
    const val BACKEND_DETAIL_PLAY_COUNT = "backend_detail_play_count"
    const val BACKEND_DETAIL_WHAT_THIS_GIVES = "backend_detail_what_this_gives"
    const val BACKEND_DETAIL_COLLAPSE = "backend_detail_collapse"
    const val BACKEND_DETAIL_EXPAND = "backend_detail_expand"
    const val BACKEND_DETAIL_UNKNOWN = "backend_detail_unknown"

    // Backend info: name, description and bullets per backend
    const val BACKEND_INFO_SERVER_NAME = "backend_info_server_name"
    const val BACKEND_INFO_SERVER_DESCRIPTION = "backend_info_server_description"
    const val BACKEND_INFO_SERVER_BULLET_1 = "backend_info_server_bullet_1"
    const val BACKEND_INFO_SERVER_BULLET_2 = "backend_info_server_bullet_2"
    const val BACKEND_INFO_SERVER_BULLET_3 = "backend_info_server_bullet_3"
    const val BACKEND_INFO_SERVER_BULLET_4 = "backend_info_server_bullet_4"
    const val BACKEND_INFO_SERVER_BULLET_5 = "backend_info_server_bullet_5"
    const val BACKEND_INFO_LITE_NAME = "backend_info_lite_name"
    const val BACKEND_INFO_LITE_DESCRIPTION = "backend_info_lite_description"
    const val BACKEND_INFO_LITE_BULLET_1 = "backend_info_lite_bullet_1"
    const val BACKEND_INFO_LITE_BULLET_2 = "backend_info_lite_bullet_2"
    const val BACKEND_INFO_LITE_BULLET_3 = "backend_info_lite_bullet_3"
    const val BACKEND_INFO_LITE_BULLET_4 = "backend_info_lite_bullet_4"
    const val BACKEND_INFO_LITE_BULLET_5 = "backend_info_lite_bullet_5"
    const val BACKEND_INFO_ABS_NAME = "backend_info_abs_name"
    const val BACKEND_INFO_ABS_DESCRIPTION = "backend_info_abs_description"
    const val BACKEND_INFO_ABS_BULLET_1 = "backend_info_abs_bullet_1"
    const val BACKEND_INFO_ABS_BULLET_2 = "backend_info_abs_bullet_2"
    const val BACKEND_INFO_ABS_BULLET_3 = "backend_info_abs_bullet_3"
    const val BACKEND_INFO_ABS_BULLET_4 = "backend_info_abs_bullet_4"
    const val BACKEND_INFO_PLEX_NAME = "backend_info_plex_name"

    const val BACKEND_INFO_PLEX_DESCRIPTION = "backend_info_plex_description"
    const val BACKEND_INFO_PLEX_BULLET_1 = "backend_info_plex_bullet_1"
    const val BACKEND_INFO_PLEX_BULLET_2 = "backend_info_plex_bullet_2"
    const val BACKEND_INFO_PLEX_BULLET_3 = "backend_info_plex_bullet_3"
    const val BACKEND_INFO_PLEX_BULLET_4 = "backend_info_plex_bullet_4"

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
    const val GOALS_DEADLINE_UNKNOWN_BOOK = "goals_deadline_unknown_book"
    const val GOALS_DEADLINE_TARGET_DATE_LABEL = "goals_deadline_target_date_label"
    const val GOALS_DEADLINE_STATUS_LABEL = "goals_deadline_status_label"
    const val GOALS_DEADLINE_PROGRESS_LABEL = "goals_deadline_progress_label"
    const val GOALS_DEADLINE_STARTED_LABEL = "goals_deadline_started_label"
    const val GOALS_BREAKDOWN_TITLE = "goals_breakdown_title"
    const val GOALS_BREAKDOWN_PERIOD_LABEL = "goals_breakdown_period_label"

    const val GOALS_BREAKDOWN_EMPTY = "goals_breakdown_empty"
    const val GOALS_BREAKDOWN_FINISHED_ON = "goals_breakdown_finished_on"
    const val GOALS_BREAKDOWN_DAY_MINUTES = "goals_breakdown_day_minutes"
    const val GOALS_BREAKDOWN_ERROR_RETRY = "goals_breakdown_error_retry"
    const val GOALS_PROGRESS_BOOKS_FRACTION = "goals_progress_books_fraction"

    // Authentication
    const val AUTH_EMAIL = "auth_email"
    const val AUTH_EMAIL_PLACEHOLDER = "auth_email_placeholder"
    const val AUTH_USERNAME = "auth_username"
    const val AUTH_USERNAME_PLACEHOLDER = "auth_username_placeholder"
    const val AUTH_FULL_NAME = "auth_full_name"
    const val AUTH_FULL_NAME_PLACEHOLDER = "auth_full_name_placeholder"
    const val AUTH_PASSWORD = "auth_password"
    const val AUTH_PASSWORD_PLACEHOLDER = "auth_password_placeholder"
    const val AUTH_CONFIRM_PASSWORD = "auth_confirm_password"
    const val AUTH_CONFIRM_PASSWORD_PLACEHOLDER = "auth_confirm_password_placeholder"
    const val AUTH_SIX_DIGIT_CODE = "auth_six_digit_code"
    const val AUTH_VERIFY_CODE = "auth_verify_code"
    const val AUTH_BACK_TO_SIGN_IN = "auth_back_to_sign_in"
    const val AUTH_SIGN_IN_DISCORD = "auth_sign_in_discord"
    const val AUTH_SIGN_IN_GOOGLE = "auth_sign_in_google"
    const val AUTH_OR = "auth_or"
    const val AUTH_SIGN_IN_MAGIC_LINK = "auth_sign_in_magic_link"
    const val AUTH_SIGN_IN_USERNAME_PASSWORD = "auth_sign_in_username_password"
    const val AUTH_SKIP_CONTINUE_GUEST = "auth_skip_continue_guest"
    const val AUTH_CREATE_ACCOUNT = "auth_create_account"
    const val AUTH_ALREADY_HAVE_ACCOUNT = "auth_already_have_account"
    const val AUTH_SIGN_UP_SUBTITLE = "auth_sign_up_subtitle"
    const val AUTH_SIGN_IN = "auth_sign_in"
    const val AUTH_USE_SOCIAL_SIGN_IN = "auth_use_social_sign_in"
    const val AUTH_FORGOT_PASSWORD = "auth_forgot_password"
    const val AUTH_LOGIN_SUBTITLE = "auth_login_subtitle"
    const val AUTH_RESET_PASSWORD_TITLE = "auth_reset_password_title"
    const val AUTH_RESET_PASSWORD_DESC = "auth_reset_password_desc"
    const val AUTH_MAGIC_LINK_DESC = "auth_magic_link_desc"
    const val AUTH_SEND_RESET_CODE = "auth_send_reset_code"
    const val AUTH_SEND_MAGIC_LINK_AND_CODE = "auth_send_magic_link_and_code"
    const val AUTH_RESET_CODE_SENT_FMT = "auth_reset_code_sent_fmt"
    const val AUTH_CODE_SENT_FMT = "auth_code_sent_fmt"
    const val AUTH_HIDE_PASSWORD = "auth_hide_password"
    const val AUTH_SHOW_PASSWORD = "auth_show_password"
    const val AUTH_NAME = "auth_name"

    const val AUTH_CREATION_INFO_TITLE = "auth_creation_info_title"
    const val AUTH_CREATION_INFO_DESC = "auth_creation_info_desc"
    const val AUTH_DESKTOP_TITLE = "auth_desktop_title"
    const val AUTH_DESKTOP_DESC = "auth_desktop_desc"
    const val AUTH_SIGN_IN_APPLE = "auth_sign_in_apple"
    const val AUTH_CHECK_STATUS = "auth_check_status"
    const val AUTH_CONTINUE_AS_GUEST = "auth_continue_as_guest"
    const val AUTH_BACK_TO_LOGIN = "auth_back_to_login"
    const val AUTH_SET_PASSWORD_TITLE = "auth_set_password_title"
    const val AUTH_SET_PASSWORD_DESC = "auth_set_password_desc"
    const val AUTH_NEW_PASSWORD = "auth_new_password"
    const val AUTH_CONFIRM_PASSWORD_LABEL = "auth_confirm_password_label"
    const val AUTH_SET_PASSWORD_BUTTON = "auth_set_password_button"

    // Settings \u2014 Bluetooth
    const val SETTINGS_BLUETOOTH_TITLE = "settings_bluetooth_title"
    const val SETTINGS_BLUETOOTH_HEADSET_BUTTONS = "settings_bluetooth_headset_buttons"
    const val SETTINGS_BLUETOOTH_DEVICES = "settings_bluetooth_devices"
    const val SETTINGS_BLUETOOTH_GESTURE_SINGLE_CLICK = "settings_bluetooth_gesture_single_click"
    const val SETTINGS_BLUETOOTH_GESTURE_DOUBLE_CLICK = "settings_bluetooth_gesture_double_click"
    const val SETTINGS_BLUETOOTH_GESTURE_TRIPLE_CLICK = "settings_bluetooth_gesture_triple_click"
    const val SETTINGS_BLUETOOTH_GESTURE_LONG_PRESS = "settings_bluetooth_gesture_long_press"
    const val SETTINGS_BLUETOOTH_GESTURE_NEXT_BUTTON = "settings_bluetooth_gesture_next_button"
    const val SETTINGS_BLUETOOTH_GESTURE_PREV_BUTTON = "settings_bluetooth_gesture_prev_button"
    const val SETTINGS_BLUETOOTH_ACTION_TOGGLE_PLAY_PAUSE = "settings_bluetooth_action_toggle_play_pause"
    const val SETTINGS_BLUETOOTH_ACTION_SKIP_FORWARD = "settings_bluetooth_action_skip_forward"
    const val SETTINGS_BLUETOOTH_ACTION_SKIP_BACKWARD = "settings_bluetooth_action_skip_backward"
    const val SETTINGS_BLUETOOTH_ACTION_NEXT_CHAPTER = "settings_bluetooth_action_next_chapter"
    const val SETTINGS_BLUETOOTH_ACTION_PREVIOUS_CHAPTER = "settings_bluetooth_action_previous_chapter"
    const val SETTINGS_BLUETOOTH_ACTION_START_SLEEP = "settings_bluetooth_action_start_sleep"
    const val SETTINGS_BLUETOOTH_ACTION_EXTEND_SLEEP = "settings_bluetooth_action_extend_sleep"
    const val SETTINGS_BLUETOOTH_ACTION_CANCEL_SLEEP = "settings_bluetooth_action_cancel_sleep"
    const val SETTINGS_BLUETOOTH_ACTION_NOTHING = "settings_bluetooth_action_nothing"
    const val SETTINGS_BLUETOOTH_DEVICES_AUTO_NOTICE = "settings_bluetooth_devices_auto_notice"
    const val SETTINGS_BLUETOOTH_PERMISSION_NEEDED = "settings_bluetooth_permission_needed"
    const val SETTINGS_BLUETOOTH_PERMISSION_ALLOW = "settings_bluetooth_permission_allow"
    const val SETTINGS_BLUETOOTH_NO_DEVICES = "settings_bluetooth_no_devices"
    const val SETTINGS_BLUETOOTH_FOLLOW_GLOBAL_FMT = "settings_bluetooth_follow_global_fmt"
    const val SETTINGS_BLUETOOTH_ALWAYS_AUTOPLAY = "settings_bluetooth_always_autoplay"
    const val SETTINGS_BLUETOOTH_NEVER_AUTOPLAY = "settings_bluetooth_never_autoplay"
    const val SETTINGS_BLUETOOTH_BUTTON_ACTIONS_FOLLOW_GLOBAL = "settings_bluetooth_button_actions_follow_global"
    const val SETTINGS_BLUETOOTH_CUSTOM_BUTTON_ACTIONS = "settings_bluetooth_custom_button_actions"
    const val SETTINGS_BLUETOOTH_RESET_TO_GLOBAL_BUTTONS = "settings_bluetooth_reset_to_global_buttons"

    // Settings \u2014 Share Login Links
    const val SETTINGS_SHARE_LOGIN_LINKS_TITLE = "settings_share_login_links_title"
    const val SETTINGS_SHARE_LOGIN_LINKS_DESC = "settings_share_login_links_desc"

    // Settings \u2014 Automation
    const val SETTINGS_AUTOMATION_TITLE = "settings_automation_title"
    const val SETTINGS_AUTOMATION_INTRO_TITLE = "settings_automation_intro_title"
    const val SETTINGS_AUTOMATION_INTRO_BODY = "settings_automation_intro_body"
    const val SETTINGS_AUTOMATION_BULLET_START_RESUME = "settings_automation_bullet_start_resume"
    const val SETTINGS_AUTOMATION_BULLET_PAUSE_TOGGLE = "settings_automation_bullet_pause_toggle"
    const val SETTINGS_AUTOMATION_BULLET_SKIP = "settings_automation_bullet_skip"
    const val SETTINGS_AUTOMATION_BULLET_CHAPTER = "settings_automation_bullet_chapter"
    const val SETTINGS_AUTOMATION_BULLET_SEARCH = "settings_automation_bullet_search"
    const val SETTINGS_AUTOMATION_BULLET_SLEEP = "settings_automation_bullet_sleep"
    const val SETTINGS_AUTOMATION_BULLET_SPEED = "settings_automation_bullet_speed"
    const val SETTINGS_AUTOMATION_INSTALLED_PACKAGE = "settings_automation_installed_package"
    const val SETTINGS_AUTOMATION_ACTIONS_TITLE = "settings_automation_actions_title"
    const val SETTINGS_AUTOMATION_ACTIONS_BODY = "settings_automation_actions_body"
    const val SETTINGS_AUTOMATION_EXTRAS_TITLE = "settings_automation_extras_title"
    const val SETTINGS_AUTOMATION_EXTRAS_BODY = "settings_automation_extras_body"
    const val SETTINGS_AUTOMATION_TASKER_TITLE = "settings_automation_tasker_title"
    const val SETTINGS_AUTOMATION_TASKER_BODY = "settings_automation_tasker_body"
    const val SETTINGS_AUTOMATION_TASKER_EXAMPLE1 = "settings_automation_tasker_example1"
    const val SETTINGS_AUTOMATION_TASKER_EXAMPLE2 = "settings_automation_tasker_example2"
    const val SETTINGS_AUTOMATION_LLAMA_TITLE = "settings_automation_llama_title"
    const val SETTINGS_AUTOMATION_LLAMA_BODY1 = "settings_automation_llama_body1"
    const val SETTINGS_AUTOMATION_LLAMA_BODY2 = "settings_automation_llama_body2"
    const val SETTINGS_AUTOMATION_LLAMA_BODY3 = "settings_automation_llama_body3"
    const val SETTINGS_AUTOMATION_ADB_TITLE = "settings_automation_adb_title"
    const val SETTINGS_AUTOMATION_NOTES_TITLE = "settings_automation_notes_title"
    const val SETTINGS_AUTOMATION_NOTE1 = "settings_automation_note1"
    const val SETTINGS_AUTOMATION_NOTE2 = "settings_automation_note2"
    const val SETTINGS_AUTOMATION_NOTE3 = "settings_automation_note3"
    const val SETTINGS_AUTOMATION_NOTE4 = "settings_automation_note4"
    const val SETTINGS_AUTOMATION_COPY = "settings_automation_copy"

    // Settings \u2014 backends / items
    const val SETTINGS_ITEMS_COUNT_FMT = "settings_items_count_fmt"

    // Backend marketing
    const val BACKEND_MARKETING_FEATURES_HEADER = "backend_marketing_features_header"
    const val BACKEND_SERVER_DESC = "backend_server_desc"
    const val BACKEND_SERVER_BULLET1 = "backend_server_bullet1"
    const val BACKEND_SERVER_BULLET2 = "backend_server_bullet2"
    const val BACKEND_SERVER_BULLET3 = "backend_server_bullet3"
    const val BACKEND_SERVER_BULLET4 = "backend_server_bullet4"
    const val BACKEND_SERVER_BULLET5 = "backend_server_bullet5"
    const val BACKEND_LITE_DESC = "backend_lite_desc"
    const val BACKEND_LITE_BULLET1 = "backend_lite_bullet1"
    const val BACKEND_LITE_BULLET2 = "backend_lite_bullet2"
    const val BACKEND_LITE_BULLET3 = "backend_lite_bullet3"
    const val BACKEND_LITE_BULLET4 = "backend_lite_bullet4"
    const val BACKEND_LITE_BULLET5 = "backend_lite_bullet5"
    const val BACKEND_ABS_DESC = "backend_abs_desc"
    const val BACKEND_ABS_BULLET1 = "backend_abs_bullet1"
    const val BACKEND_ABS_BULLET2 = "backend_abs_bullet2"
    const val BACKEND_ABS_BULLET3 = "backend_abs_bullet3"
    const val BACKEND_ABS_BULLET4 = "backend_abs_bullet4"
    const val BACKEND_PLEX_DESC = "backend_plex_desc"
    const val BACKEND_PLEX_BULLET1 = "backend_plex_bullet1"
    const val BACKEND_PLEX_BULLET2 = "backend_plex_bullet2"
    const val BACKEND_PLEX_BULLET3 = "backend_plex_bullet3"
    const val BACKEND_PLEX_BULLET4 = "backend_plex_bullet4"
    const val BACKEND_GDRIVE_DESC = "backend_gdrive_desc"
    const val BACKEND_GDRIVE_BULLET1 = "backend_gdrive_bullet1"
    const val BACKEND_GDRIVE_BULLET2 = "backend_gdrive_bullet2"
    const val BACKEND_GDRIVE_BULLET3 = "backend_gdrive_bullet3"
    const val BACKEND_GDRIVE_BULLET4 = "backend_gdrive_bullet4"
    const val BACKEND_DROPBOX_DESC = "backend_dropbox_desc"
    const val BACKEND_DROPBOX_BULLET1 = "backend_dropbox_bullet1"
    const val BACKEND_DROPBOX_BULLET2 = "backend_dropbox_bullet2"
    const val BACKEND_DROPBOX_BULLET3 = "backend_dropbox_bullet3"
    const val BACKEND_DROPBOX_BULLET4 = "backend_dropbox_bullet4"
    const val BACKEND_LOCAL_DESC = "backend_local_desc"
    const val BACKEND_LOCAL_BULLET1 = "backend_local_bullet1"
    const val BACKEND_LOCAL_BULLET2 = "backend_local_bullet2"
    const val BACKEND_ALPHA = "backend_alpha"

    // Connect-backend flow
    const val CONFIG_CONNECT_BACKEND_FMT = "config_connect_backend_fmt"
    const val CONFIG_RECONNECT_NOTICE_FMT = "config_reconnect_notice_fmt"
    const val CONFIG_CONNECT_NOTICE = "config_connect_notice"

    // Generic toggle values
    const val ON = "on"
    const val OFF = "off"

    // Settings — choice labels
    const val SETTINGS_DIRECTION_HORIZONTAL = "settings_direction_horizontal"
    const val SETTINGS_DIRECTION_VERTICAL = "settings_direction_vertical"

    // Settings — number-format labels
    const val SETTINGS_SKIP_SECONDS_FMT = "settings_skip_seconds_fmt"
    const val SETTINGS_SECONDS_FMT = "settings_seconds_fmt"
    const val SETTINGS_SLEEP_TIMER_MINUTES_FMT = "settings_sleep_timer_minutes_fmt"
    const val SETTINGS_MINUTES_FMT = "settings_minutes_fmt"

    // Downloads
    const val DOWNLOAD_UI_TITLE = "download_ui_title"
    const val DOWNLOAD_UI_NO_ACTIVE = "download_ui_no_active"
    const val DOWNLOAD_UI_ACTIVE_HEADER = "download_ui_active_header"
    const val DOWNLOAD_UI_QUEUE_HEADER = "download_ui_queue_header"
    const val DOWNLOAD_ACTION_PAUSE = "download_action_pause"
    const val DOWNLOAD_ACTION_RESUME = "download_action_resume"
    const val DOWNLOAD_ACTION_CANCEL = "download_action_cancel"
    const val DOWNLOAD_ACTION_RETRY = "download_action_retry"
    const val DOWNLOAD_ACTION_DELETE = "download_action_delete"
    const val DOWNLOAD_ACTION_MOVE_UP = "download_action_move_up"
    const val DOWNLOAD_ACTION_MOVE_DOWN = "download_action_move_down"
    const val DOWNLOAD_ACTION_ACTIVATE = "download_action_activate"
    const val DOWNLOAD_STATUS_DOWNLOADING = "download_status_downloading"
    const val DOWNLOAD_STATUS_PLAYABLE = "download_status_playable"
    const val DOWNLOAD_STATUS_PAUSED = "download_status_paused"
    const val DOWNLOAD_STATUS_PREPARING = "download_status_preparing"
    const val DOWNLOAD_STATUS_QUEUED = "download_status_queued"
    const val DOWNLOAD_STATUS_QUEUED_WIFI = "download_status_queued_wifi"
    const val DOWNLOAD_PAUSED_WILL_RESUME = "download_paused_will_resume"
    const val DOWNLOAD_IMPORT_FAILED = "download_import_failed"

    // Download phases
    const val DOWNLOAD_PHASE_VERIFYING = "download_phase_verifying"
    const val DOWNLOAD_PHASE_SAVING_DETAILS = "download_phase_saving_details"
    const val DOWNLOAD_PHASE_ADDING_TO_LIBRARY = "download_phase_adding_to_library"
    const val DOWNLOAD_PHASE_STEP_FMT = "download_phase_step_fmt"
    const val DOWNLOAD_PHASE_HINT = "download_phase_hint"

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

    const val NOTES_TAP_TO_ADD = "notes_tap_to_add"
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

    const val NETWORK_ERROR_PROBLEM_TITLE = "network_error_problem_title"
    const val NETWORK_ERROR_MORE_DETAILS = "network_error_more_details"
    const val NETWORK_ERROR_SIGN_OUT = "network_error_sign_out"

    const val NETWORK_ERROR_TROUBLESHOOTING_TITLE = "network_error_troubleshooting_title"
    const val NETWORK_ERROR_TIP_1 = "network_error_tip_1"
    const val NETWORK_ERROR_TIP_2 = "network_error_tip_2"
    const val NETWORK_ERROR_TIP_3 = "network_error_tip_3"
    const val NETWORK_ERROR_TIP_4 = "network_error_tip_4"

    const val NETWORK_ERROR_DETAILS_TITLE = "network_error_details_title"
    const val NETWORK_ERROR_MSG_LABEL = "network_error_msg_label"
    const val NETWORK_ERROR_STATUS_CODE_LABEL = "network_error_status_code_label"
    const val NETWORK_ERROR_TECH_DETAILS_LABEL = "network_error_tech_details_label"
    const val NETWORK_ERROR_TIMESTAMP_LABEL = "network_error_timestamp_label"

    const val NETWORK_ERROR_MSG_502 = "network_error_msg_502"
    const val NETWORK_ERROR_MSG_500 = "network_error_msg_500"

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
    const val NOTE_EDITOR_EDIT_TITLE = "note_editor_edit_title"

    const val NOTE_EDITOR_CONTENT_LABEL = "note_editor_content_label"
    const val NOTE_EDITOR_TIMESTAMP_LABEL = "note_editor_timestamp_label"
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
    const val EDIT_BOOK_TITLE_FMT = "edit_book_title_fmt"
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

    // Browse
    const val BROWSE_SEARCH_BOOKS_HINT = "browse_search_books_hint"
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
    const val DRIVE_MODE_SKIP_BACK_30_CD = "drive_mode_skip_back_30_cd"
    const val DRIVE_MODE_SKIP_FORWARD_30_CD = "drive_mode_skip_forward_30_cd"
    const val DRIVE_MODE_VOICE_COMMANDS_CD = "drive_mode_voice_commands_cd"
    const val DRIVE_MODE_VOICE = "drive_mode_voice"
    const val DRIVE_MODE_SPEED_FMT = "drive_mode_speed_fmt"
    const val DRIVE_MODE_EXIT = "drive_mode_exit"
    const val DRIVE_MODE_HOLD_TO_UNLOCK = "drive_mode_hold_to_unlock"
    const val DRIVE_MODE_HOLD_TO_UNLOCK_CONTROLS_CD = "drive_mode_hold_to_unlock_controls_cd"
    const val DRIVE_MODE_LOCK_CONTROLS_CD = "drive_mode_lock_controls_cd"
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

    // Library empty state
    const val LIBRARY_EMPTY_ADD_FILES_TO_PATH_FMT = "library_empty_add_files_to_path_fmt"

    // Listening calendar
    const val LISTENING_CALENDAR_HOURS_FMT = "listening_calendar_hours_fmt"
    const val LISTENING_CALENDAR_HOURLY_TITLE_FMT = "listening_calendar_hourly_title_fmt"
    const val LISTENING_CALENDAR_NO_SESSIONS = "listening_calendar_no_sessions"
    const val LISTENING_CALENDAR_BOOKS_HEADER = "listening_calendar_books_header"
    const val LISTENING_CALENDAR_CLOSE = "listening_calendar_close"
    const val LISTENING_CALENDAR_AXIS_MIDNIGHT = "listening_calendar_axis_midnight"
    const val LISTENING_CALENDAR_AXIS_6AM = "listening_calendar_axis_6am"
    const val LISTENING_CALENDAR_AXIS_NOON = "listening_calendar_axis_noon"
    const val LISTENING_CALENDAR_AXIS_6PM = "listening_calendar_axis_6pm"

    // Backend authentication
    const val BACKEND_AUTH_SEND_MAGIC_LINK = "backend_auth_send_magic_link"
    const val BACKEND_AUTH_VERIFY_AND_CONNECT = "backend_auth_verify_and_connect"
    const val BACKEND_AUTH_SIGN_IN_AGAIN = "backend_auth_sign_in_again"
    const val BACKEND_AUTH_SIGN_IN_AND_CONNECT = "backend_auth_sign_in_and_connect"
    const val BACKEND_AUTH_SIX_DIGIT_CODE = "backend_auth_six_digit_code"

    // Theme customizer
    const val THEME_CUSTOMIZER_DARK_MODE_DETECTION = "theme_customizer_dark_mode_detection"
    const val THEME_CUSTOMIZER_LUMINANCE_FMT = "theme_customizer_luminance_fmt"
    const val THEME_CUSTOMIZER_AUTO_DETECTED_LIGHT = "theme_customizer_auto_detected_light"
    const val THEME_CUSTOMIZER_AUTO_DETECTED_DARK = "theme_customizer_auto_detected_dark"
    const val THEME_CUSTOMIZER_OVERRIDE_FMT = "theme_customizer_override_fmt"
    const val THEME_CUSTOMIZER_DARK_MODE = "theme_customizer_dark_mode"
    const val THEME_CUSTOMIZER_LIGHT_MODE = "theme_customizer_light_mode"
    const val THEME_CUSTOMIZER_FORCE_LIGHT = "theme_customizer_force_light"
    const val THEME_CUSTOMIZER_AUTO = "theme_customizer_auto"
    const val THEME_CUSTOMIZER_FORCE_DARK = "theme_customizer_force_dark"
    const val THEME_CHAOS_MODE_LABEL = "theme_chaos_mode_label"

    // Skin filter dialog
    const val SKIN_FILTER_DIALOG_TITLE = "skin_filter_dialog_title"
    const val SKIN_FILTER_SELECT_STATUSES = "skin_filter_select_statuses"
    const val SKIN_FILTER_RELEASE = "skin_filter_release"
    const val SKIN_FILTER_RELEASE_DESC = "skin_filter_release_desc"
    const val SKIN_FILTER_BETA = "skin_filter_beta"
    const val SKIN_FILTER_BETA_DESC = "skin_filter_beta_desc"
    const val SKIN_FILTER_ALPHA = "skin_filter_alpha"
    const val SKIN_FILTER_ALPHA_DESC = "skin_filter_alpha_desc"

    // Notes
    const val NOTES_BACK_CD = "notes_back_cd"
    const val NOTES_ADD_CD = "notes_add_cd"
    const val NOTES_EMPTY_NOTES = "notes_empty_notes"
    const val NOTES_EMPTY_CHARACTERS = "notes_empty_characters"
    const val NOTE_CARD_POSITION_FMT = "note_card_position_fmt"
    const val NOTE_CARD_JUMP_TO_POSITION_CD = "note_card_jump_to_position_cd"

    // Library misc
    const val LIBRARY_MENU_TAGS = "library_menu_tags"
    const val LIBRARY_QUEUE_PLAYING_FROM = "library_queue_playing_from"
    const val LIBRARY_QUEUE_BOOK_SINGULAR = "library_queue_book_singular"
    const val LIBRARY_QUEUE_BOOK_PLURAL = "library_queue_book_plural"
    const val LIBRARY_QUEUE_SUMMARY_FMT = "library_queue_summary_fmt"
    const val LIBRARY_QUEUE_VIEW = "library_queue_view"
    const val LIBRARY_SELECT_RANDOM = "library_select_random"
    const val LIBRARY_NO_BOOKS_AVAILABLE = "library_no_books_available"
    const val PLAYER_SPEED_SET_AS_DEFAULT = "player_speed_set_as_default"

    // Editor help and element renderer
    const val EDITOR_HELP_TOPIC_FMT = "editor_help_topic_fmt"
    const val EDITOR_HELP_GOT_IT = "editor_help_got_it"
    const val EDITOR_HELP_BACK = "editor_help_back"
    const val EDITOR_HELP_TITLE = "editor_help_title"
    const val EDITOR_HELP_CLOSE = "editor_help_close"
    const val ELEMENT_RENDERER_PLAYBACK_STATE_CD = "element_renderer_playback_state_cd"
    const val ELEMENT_RENDERER_JUMP_LOCKED_CD = "element_renderer_jump_locked_cd"
    const val ELEMENT_RENDERER_DECORATIVE_IMAGE_CD = "element_renderer_decorative_image_cd"

    // FTUE notifications step
    const val FTUE_NOTIFICATIONS_STAY_IN_LOOP = "ftue_notifications_stay_in_loop"
    const val FTUE_NOTIFICATIONS_DESCRIPTION = "ftue_notifications_description"
    const val FTUE_NOTIFICATIONS_CHANGE_LATER = "ftue_notifications_change_later"
    const val FTUE_NOTIFICATIONS_ALLOW = "ftue_notifications_allow"
    const val FTUE_NOTIFICATIONS_NOT_NOW = "ftue_notifications_not_now"

    // File picker test
    const val FILE_PICKER_TEST_NO_PATH_SELECTED = "file_picker_test_no_path_selected"
    const val FILE_PICKER_TEST_SELECT_LOCATION = "file_picker_test_select_location"
    const val FILE_PICKER_TEST_CLEAR_LOCATION = "file_picker_test_clear_location"
    const val FILE_PICKER_TEST_TITLE = "file_picker_test_title"
    const val FILE_PICKER_TEST_CURRENT_PATH = "file_picker_test_current_path"
    const val FILE_PICKER_TEST_HAS_PERMISSION = "file_picker_test_has_permission"
    const val FILE_PICKER_TEST_NO_PERMISSION = "file_picker_test_no_permission"

    // Drive sync section
    const val DRIVE_SYNC_SECTION_TITLE = "drive_sync_section_title"
    const val DRIVE_SYNC_SECTION_SYNC_NOW = "drive_sync_section_sync_now"
    const val DRIVE_SYNC_SECTION_AUTHORIZE = "drive_sync_section_authorize"
    const val DRIVE_SIGN_IN_SIGNING_IN = "drive_sign_in_signing_in"
    const val DRIVE_SIGN_IN_WITH_GOOGLE = "drive_sign_in_with_google"

    // Automation intents
    const val AUTOMATION_INTENTS_ANDROID_ONLY = "automation_intents_android_only"

    // iOS audio
    const val IOS_AUDIO_SLEEP_TIMER_ENDING_TITLE = "ios_audio_sleep_timer_ending_title"
    const val IOS_AUDIO_ERROR_ROUTE_CHANGE = "ios_audio_error_route_change"
    const val IOS_AUDIO_SLEEP_TIMER_ENDING_MESSAGE = "ios_audio_sleep_timer_ending_message"

    // Metadata extractor
    const val METADATA_EXTRACTOR_LOCAL_AUDIO = "metadata_extractor_local_audio"

    // Skin editor
    const val SKIN_EDITOR_CUSTOM_COLOR_SET = "skin_editor_custom_color_set"

    // Desktop
    const val DESKTOP_WINDOW_TITLE = "desktop_window_title"
    const val DESKTOP_CHAPTER_ONE = "desktop_chapter_one"
    const val DESKTOP_CHAPTER_LOADING = "desktop_chapter_loading"
    const val DESKTOP_CHAPTER_NUMBERED_FMT = "desktop_chapter_numbered_fmt"
    const val DESKTOP_WEBVIEW_UNAVAILABLE = "desktop_webview_unavailable"

    // Split book
    const val SPLIT_BOOK_NEW_BOOK_TITLE = "split_book_new_book_title"

    // Today listening and library sort
    const val TODAY_LISTENING_LABEL = "today_listening_label"
    const val LIBRARY_SORT_LABEL = "library_sort_label"
    const val LIBRARY_SORT_TOGGLE_DIRECTION_CD = "library_sort_toggle_direction_cd"

    // Browse filters
    const val BROWSE_FILTERS_LABEL = "browse_filters_label"
    const val BROWSE_FILTER_REQUIRED = "browse_filter_required"
    const val BROWSE_FILTER_BANNED = "browse_filter_banned"
    const val BROWSE_FILTERS_SHOW_ALL = "browse_filters_show_all"
    const val BROWSE_FILTERS_SHOW_FEWER = "browse_filters_show_fewer"
    const val BROWSE_FILTER_COUNT_LABEL = "browse_filter_count_label"

    // Other UI
    const val LIBRARY_ITEM_HAS_NOTES_CD = "library_item_has_notes_cd"
    const val LIBRARY_ITEM_MISSING_REMOTE_DATA_CD = "library_item_missing_remote_data_cd"
    const val LIBRARY_ITEM_DOWNLOADED_FMT = "library_item_downloaded_fmt"
    const val CONTINUE_READING_HEADER = "continue_reading_header"
    const val FOLDER_BROWSER_ROOT = "folder_browser_root"
    const val FOLDER_BROWSER_UP_CD = "folder_browser_up_cd"
    const val LIBRARY_SERIES_STANDALONE = "library_series_standalone"
    const val CHARACTER_LIST_SERIES_LABEL = "character_list_series_label"
    const val CHARACTER_LIST_MORE_FMT = "character_list_more_fmt"
    const val SKIN_DETAIL_PREVIEW_CD = "skin_detail_preview_cd"

    // Backend config placeholders & errors
    const val AB_LIBRARIAN_LITE_URL_PLACEHOLDER = "ab_librarian_lite_url_placeholder"
    const val AUDIOBOOKSHELF_URL_PLACEHOLDER = "audiobookshelf_url_placeholder"
    const val DROPBOX_FOLDER_PLACEHOLDER = "dropbox_folder_placeholder"
    const val GOOGLE_DRIVE_FOLDER_PLACEHOLDER = "google_drive_folder_placeholder"
    const val PLEX_URL_PLACEHOLDER = "plex_url_placeholder"
    const val NETWORK_ERROR_LOGO_CD = "network_error_logo_cd"
    const val NETWORK_ERROR_ICON_CD = "network_error_icon_cd"

    // FTUE
    const val FTUE_BACKENDS_TAGLINE = "ftue_backends_tagline"
    const val FTUE_BACKENDS_LOCAL_DESCRIPTION = "ftue_backends_local_description"
    const val FTUE_LOGIN_SUBTITLE = "ftue_login_subtitle"
    const val FTUE_SKIN_TITLE = "ftue_skin_title"
    const val FTUE_SKIN_SUBTITLE = "ftue_skin_subtitle"
    const val FTUE_STORAGE_SELECTED_DIRECTORY = "ftue_storage_selected_directory"
    const val FTUE_STORAGE_CHOOSE_DIRECTORY = "ftue_storage_choose_directory"
    const val FTUE_STORAGE_TITLE = "ftue_storage_title"
    const val FTUE_STORAGE_SUBTITLE = "ftue_storage_subtitle"
    const val FTUE_STORAGE_NO_DIRECTORY_SELECTED = "ftue_storage_no_directory_selected"
    const val FTUE_WELCOME_TITLE = "ftue_welcome_title"
    const val FTUE_WELCOME_SUBTITLE = "ftue_welcome_subtitle"

    // Various
    const val PLAYER_UNDO_LAST_JUMP = "player_undo_last_jump"
    const val SKIN_ELEMENT_GENERIC_BUTTON_CD = "skin_element_generic_button_cd"

    // Jellyfin
    const val BACKEND_JELLYFIN_NAME = "backend_jellyfin_name"
    const val BACKEND_JELLYFIN_TAGLINE = "backend_jellyfin_tagline"
    const val BACKEND_JELLYFIN_CAPABILITIES = "backend_jellyfin_capabilities"
    const val BACKEND_JELLYFIN_DESC = "backend_jellyfin_desc"
    const val BACKEND_JELLYFIN_BULLET1 = "backend_jellyfin_bullet1"
    const val BACKEND_JELLYFIN_BULLET2 = "backend_jellyfin_bullet2"
    const val BACKEND_JELLYFIN_BULLET3 = "backend_jellyfin_bullet3"
    const val CONFIG_JELLYFIN_TITLE = "config_jellyfin_title"
    const val CONFIG_JELLYFIN_BODY = "config_jellyfin_body"
    const val CONFIG_JELLYFIN_SIGN_IN = "config_jellyfin_sign_in"
    const val CONFIG_JELLYFIN_CHOOSE_LIBRARY = "config_jellyfin_choose_library"
    const val CONFIG_JELLYFIN_LIBRARY_EMPTY = "config_jellyfin_library_empty"

    // Community recommendations
    const val COMMUNITY_RECOMMENDATIONS_TITLE = "community_recommendations_title"
    const val COMMUNITY_MENU_WITH_COUNT = "community_menu_with_count"
    const val COMMUNITY_TAB_INBOX = "community_tab_inbox"
    const val COMMUNITY_TAB_SENT = "community_tab_sent"
    const val COMMUNITY_TAB_SETTINGS = "community_tab_settings"
    const val COMMUNITY_DEMO_MESSAGE = "community_demo_message"
    const val COMMUNITY_UNAVAILABLE = "community_unavailable"
    const val COMMUNITY_INBOX_EMPTY = "community_inbox_empty"
    const val COMMUNITY_SENT_EMPTY = "community_sent_empty"
    const val COMMUNITY_LOAD_FAILED = "community_load_failed"
    const val COMMUNITY_FROM_SENDER = "community_from_sender"
    const val COMMUNITY_FROM_SENDER_IN_GROUP = "community_from_sender_in_group"
    const val COMMUNITY_FROM_SENDER_TO_EVERYONE = "community_from_sender_to_everyone"
    const val COMMUNITY_TO_RECIPIENT = "community_to_recipient"
    const val COMMUNITY_SOMEONE = "community_someone"
    const val COMMUNITY_REACTION_THANKS = "community_reaction_thanks"
    const val COMMUNITY_REACTION_QUEUED = "community_reaction_queued"
    const val COMMUNITY_REACTION_LOVED = "community_reaction_loved"
    const val COMMUNITY_REACTION_NOT_FOR_ME = "community_reaction_not_for_me"
    const val COMMUNITY_REPLY_HINT = "community_reply_hint"
    const val COMMUNITY_SEND_REPLY = "community_send_reply"
    const val COMMUNITY_DISMISS = "community_dismiss"
    const val COMMUNITY_OPEN_BOOK = "community_open_book"
    const val COMMUNITY_REPLY_TEXT = "community_reply_text"
    const val COMMUNITY_NO_RESPONSE = "community_no_response"
    const val COMMUNITY_PROGRESS_STARTED = "community_progress_started"
    const val COMMUNITY_PROGRESS_FINISHED = "community_progress_finished"
    const val COMMUNITY_SHARE_PROGRESS = "community_share_progress"
    const val COMMUNITY_FAMILY_ONLY_NOTE = "community_family_only_note"
    const val COMMUNITY_NOTIFICATIONS_HEADER = "community_notifications_header"
    const val COMMUNITY_SYNC_NOTE = "community_sync_note"
    const val COMMUNITY_NOTIFY_TYPE_RECOMMENDATION = "community_notify_type_recommendation"
    const val COMMUNITY_NOTIFY_TYPE_REACTION = "community_notify_type_reaction"
    const val COMMUNITY_NOTIFY_TYPE_REPLY = "community_notify_type_reply"
    const val COMMUNITY_DELIVERY_SHOW = "community_delivery_show"
    const val COMMUNITY_DELIVERY_BADGE = "community_delivery_badge"
    const val COMMUNITY_DELIVERY_OFF = "community_delivery_off"
    const val COMMUNITY_PICK_RECIPIENTS = "community_pick_recipients"
    const val COMMUNITY_EVERYONE = "community_everyone"
    const val COMMUNITY_GROUPS_HEADER = "community_groups_header"
    const val COMMUNITY_PEOPLE_HEADER = "community_people_header"
    const val COMMUNITY_GROUP_MEMBERS = "community_group_members"
    const val COMMUNITY_FAMILY_LABEL = "community_family_label"
    const val COMMUNITY_NO_PEOPLE = "community_no_people"
    const val COMMUNITY_SENT_TO_COUNT = "community_sent_to_count"
    const val COMMUNITY_ALREADY_RECOMMENDED = "community_already_recommended"
    const val COMMUNITY_RATE_LIMITED = "community_rate_limited"
    const val COMMUNITY_SEND_FAILED = "community_send_failed"
    const val COMMUNITY_NOTIFY_NEW_TITLE = "community_notify_new_title"
    const val COMMUNITY_NOTIFY_RESPONSE_TITLE = "community_notify_response_title"
    const val NOTIFICATION_CHANNEL_COMMUNITY = "notification_channel_community"
    const val NOTIFICATION_CHANNEL_COMMUNITY_DESC = "notification_channel_community_desc"
}
