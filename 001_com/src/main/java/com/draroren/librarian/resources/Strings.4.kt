package com.draroren.librarian.resources

/**
 * Every constant holds a key equal to its own name in lowercase; for example, SLEEP_TIMER_SET
 * holds "sleep_timer_set". All values here are distinct, so a new entry must not reuse one, or two
 * constants compare equal. Because const vals are inlined into callers at compile time, a changed
 * value only reaches code compiled against it.
 */
object Strings {

    // Badge sort options
    const val BADGES_SORT_PROGRESSION = "badges_sort_progression"
    const val BADGES_SORT_RECENT = "badges_sort_recent"

    // Badge detail screen
    const val BADGES_EARNED_ON_FMT = "badges_earned_on_fmt"
    /**
     * The _FMT ending is part of the key as well as the name, so renaming the constant without it
     * must also drop it from the value to keep the pairing.
     */
    const val BADGES_NEXT_IN_SERIES_FMT = "badges_next_in_series_fmt"

    // Network Error
    const val NETWORK_ERROR_TITLE = "network_error_title"
    const val NETWORK_ERROR_MESSAGE = "network_error_message"
    const val NETWORK_ERROR_RETRY = "network_error_retry"
    const val NETWORK_ERROR_OFFLINE = "network_error_offline"
    /**
     * The four network error keys are separate values, so each can be matched on its own.
     */
    const val NETWORK_ERROR_TIMEOUT = "network_error_timeout"

    // Gallery
    const val GALLERY_TITLE = "gallery_title"

    // Skin Browser
    const val SKIN_BROWSER_DOWNLOADED = "skin_browser_downloaded"
    const val SKIN_BROWSER_COLORS_LOCKED = "skin_browser_colors_locked"

    // Skin Editor
    const val SKIN_EDITOR_THEME_COLORS_CHANGEABLE = "skin_editor_theme_colors_changeable"

    // Skin Store
    const val SKIN_STORE_TITLE = "skin_store_title"
    const val SKIN_STORE_PAID_UNAVAILABLE = "skin_store_paid_unavailable"
    /**
     * This sits under the Skin Store heading, but its value begins with skin_rules, not
     * skin_store. Headings never appear in values, so moving a constant between groups leaves its
     * key unchanged.
     */
    const val SKIN_RULES_PACKAGED = "skin_rules_packaged"
    const val SKIN_RULES_PACKAGED_LABEL = "skin_rules_packaged_label"

    // Gallery Tabs
    const val GALLERY_FEATURED = "gallery_featured"
    const val GALLERY_POPULAR = "gallery_popular"
    const val GALLERY_NEW = "gallery_new"
    const val GALLERY_SEARCH = "gallery_search"

    // UI Configuration Modal
    const val UI_CONFIG_TITLE = "ui_config_title"
    const val UI_CONFIG_LAYOUT = "ui_config_layout"
    /**
     * Cover display, title bar, voice input, player controls, navigation, preview and styling
     * entries all share the ui_config_ prefix. Only the name after that prefix keeps their keys
     * apart.
     */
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
    const val UI_CONFIG_HIDDEN = "ui_config_hidden"
    const val UI_CONFIG_NORMAL = "ui_config_normal"
    const val UI_CONFIG_FULL_BACKGROUND = "ui_config_full_background"

    // Title Bar
    const val UI_CONFIG_TITLE_BAR = "ui_config_title_bar"
    /**
     * UI_CONFIG_TITLE_BAR and UI_CONFIG_TITLE are different keys, and "ui_config_title" is a
     * prefix of "ui_config_title_bar". Matching keys by prefix would therefore catch both.
     */
    const val UI_CONFIG_SHOW_TITLE = "ui_config_show_title"
    const val UI_CONFIG_SCROLL_TITLES = "ui_config_scroll_titles"

    // Voice Input
    const val UI_CONFIG_VOICE_INPUT = "ui_config_voice_input"
    const val UI_CONFIG_VOICE_INPUT_LONG_PRESS = "ui_config_voice_input_long_press"
    const val UI_CONFIG_VOICE_INPUT_BUTTON = "ui_config_voice_input_button"
    const val UI_CONFIG_VOICE_INPUT_NONE = "ui_config_voice_input_none"

    // Player Controls
    const val UI_CONFIG_PLAYER_CONTROLS = "ui_config_player_controls"
    const val UI_CONFIG_PROGRESS_DISPLAY = "ui_config_progress_display"
    const val UI_CONFIG_PROGRESS_ABOVE_COVER = "ui_config_progress_above_cover"
    /**
     * "ui_config_show_progress" further down is a prefix of this value, so the two keys must be
     * compared whole.
     */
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
     * The skip keys carry digits and a unit letter in the value: "ui_config_show_skip_10s", "_1m"
     * and "_10m". "_1m" and "_10m" differ by a single character, so name and value must change
     * together.
     */
    const val UI_CONFIG_SHOW_SKIP_10S = "ui_config_show_skip_10s"
    const val UI_CONFIG_SHOW_SKIP_1M = "ui_config_show_skip_1m"
    const val UI_CONFIG_SHOW_SKIP_10M = "ui_config_show_skip_10m"

    // Navigation Settings
    const val UI_CONFIG_LANDSCAPE_NAV = "ui_config_landscape_nav"
    const val UI_CONFIG_PORTRAIT_NAV = "ui_config_portrait_nav"
    const val UI_CONFIG_NAV_POSITION = "ui_config_nav_position"
    const val UI_CONFIG_LEFT_SIDE = "ui_config_left_side"
    const val UI_CONFIG_RIGHT_SIDE = "ui_config_right_side"
    const val UI_CONFIG_BOTTOM = "ui_config_bottom"
    const val UI_CONFIG_SHOW_TOP_BAR = "ui_config_show_top_bar"
    /**
     * "ui_config_show" is a prefix of every UI_CONFIG_SHOW_* value in this object, so it is only
     * distinct when compared in full.
     */
    const val UI_CONFIG_SHOW = "ui_config_show"

    // Player Preview
    const val UI_CONFIG_ADDITIONAL = "ui_config_additional"
    const val UI_CONFIG_SECONDARY_CONTROLS = "ui_config_secondary_controls"
    const val UI_CONFIG_SHOW_PROGRESS = "ui_config_show_progress"
    const val UI_CONFIG_CHAPTER_PROGRESS = "ui_config_chapter_progress"

    // Styling Options
    const val UI_CONFIG_LARGE_BUTTONS = "ui_config_large_buttons"
    const val UI_CONFIG_ROUNDED_CORNERS = "ui_config_rounded_corners"
    const val UI_CONFIG_COMPACT_LAYOUT = "ui_config_compact_layout"

    // API Server Configuration Modal
    const val API_SERVER_CONFIG_TITLE = "api_server_config_title"
    // API Settings Screen
    const val API_SETTINGS_TITLE = "api_settings_title"
    // Onboarding
    const val API_ONBOARDING_TEXT = "api_onboarding_text"
    /**
     * This value extends "api_onboarding_text" with "_player", so the two keys differ only by that
     * suffix.
     */
    const val API_ONBOARDING_TEXT_PLAYER = "api_onboarding_text_player"
    const val API_ENTER_URL = "api_enter_url"
    const val API_BASE_URL_LABEL = "api_base_url_label"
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
    const val PLAYER_CHAPTER_NUMBER = "player_chapter_number"
    const val PLAYER_THUMBS_DOWN = "player_thumbs_down"
    const val PLAYER_THUMBS_UP = "player_thumbs_up"
    const val PLAYER_BOOK_FINISHED_BOOK_NUMBER = "player_book_finished_book_number"
    const val PLAYER_BOOK_FINISHED_PLAY = "player_book_finished_play"
    const val PLAYER_BOOK_FINISHED_DOWNLOAD = "player_book_finished_download"
    const val PLAYER_LOADING_BOOK = "player_loading_book"
    const val PLAYER_NO_COVER_TITLE = "player_no_cover_title"
    const val PLAYER_NO_COVER_MESSAGE = "player_no_cover_message"
    const val PLAYER_SOURCE_ERROR = "player_source_error"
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
    /**
     * This is a separate key from PLAYER_ERROR_FILE_NOT_FOUND; "player_error_file_not_found" is
     * not a prefix of this value, but the two differ only by "audio_".
     */
    const val PLAYER_ERROR_AUDIO_FILE_NOT_FOUND = "player_error_audio_file_not_found"
    const val PLAYER_ERROR_PERMISSION_DENIED = "player_error_permission_denied"
    const val PLAYER_ERROR_NETWORK = "player_error_network"
    const val PLAYER_ERROR_DECODER = "player_error_decoder"
    /**
     * PLAYER_ERROR_GENERIC, PLAYER_ERROR_UNKNOWN and PLAYER_ERROR_PLAYBACK are three distinct
     * keys. Merging any two would make them equal by value.
     */
    const val PLAYER_ERROR_GENERIC = "player_error_generic"
    const val PLAYER_ERROR_RECOVERY_FAILED = "player_error_recovery_failed"
    const val PLAYER_BADGE_EARNED_TITLE = "player_badge_earned_title"
    const val PLAYER_BADGE_EARNED_CONFIRM = "player_badge_earned_confirm"
    const val PLAYER_NO_BOOK_TITLE = "player_no_book_title"
    const val PLAYER_NO_BOOK_WITH_BROWSE = "player_no_book_with_browse"
    const val PLAYER_NO_BOOK_WITHOUT_BROWSE = "player_no_book_without_browse"
    const val PLAYER_GO_TO_LIBRARY = "player_go_to_library"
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
    const val PLAYER_BOOK_FINISHED_STAT_TIME = "player_book_finished_stat_time"
    const val PLAYER_BOOK_FINISHED_STAT_DAYS = "player_book_finished_stat_days"
    const val PLAYER_BOOK_FINISHED_STAT_STREAK = "player_book_finished_stat_streak"
    const val PLAYER_BOOK_FINISHED_STAT_BOOKS = "player_book_finished_stat_books"
    const val PLAYER_BOOK_FINISHED_NOTE_HINT = "player_book_finished_note_hint"
    const val PLAYER_BOOK_FINISHED_SHARE = "player_book_finished_share"
    const val PLAYER_BOOK_FINISHED_DELETE_DOWNLOAD = "player_book_finished_delete_download"
    /**
     * The value starts with "player_book_finished_delete_download", which is the whole of the key
     * above it, so the pair only differs by the "_confirmation" suffix.
     */
    const val PLAYER_BOOK_FINISHED_DELETE_DOWNLOAD_CONFIRMATION = "player_book_finished_delete_download_confirmation"
    const val PLAYER_SYNC_CONFLICT_TITLE = "player_sync_conflict_title"
    const val PLAYER_SYNC_CONFLICT_NAMED_DEVICE = "player_sync_conflict_named_device"
    const val PLAYER_SYNC_CONFLICT_OTHER_DEVICE = "player_sync_conflict_other_device"
    const val PLAYER_SYNC_CONFLICT_THIS_DEVICE = "player_sync_conflict_this_device"
    const val PLAYER_SYNC_CONFLICT_REMOTE = "player_sync_conflict_remote"
    const val PLAYER_SYNC_CONFLICT_REMOTE_UPDATED = "player_sync_conflict_remote_updated"
    const val PLAYER_SYNC_USE_REMOTE = "player_sync_use_remote"
    const val PLAYER_SYNC_KEEP_LOCAL = "player_sync_keep_local"
    const val PLAYER_BOOKMARK_CREATE = "player_bookmark_create"
    const val PLAYER_BOOKMARK_NAME = "player_bookmark_name"
    const val PLAYER_BOOKMARK_POSITION = "player_bookmark_position"
    const val PLAYER_HISTORY_TITLE = "player_history_title"
    const val PLAYER_HISTORY_CLEAR = "player_history_clear"
    const val PLAYER_CHAPTER_SELECT = "player_chapter_select"
    const val PLAYER_SPEED_SELECT = "player_speed_select"

    // Sleep Timer
    const val SLEEP_TIMER_SET = "sleep_timer_set"
    const val SLEEP_TIMER_CANCEL = "sleep_timer_cancel"

    // Widget
    const val WIDGET_DESCRIPTION = "widget_description"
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
    const val GOALS_WIDGET_PERIOD_TODAY = "goals_widget_period_today"
    const val GOALS_WIDGET_PERIOD_WEEK = "goals_widget_period_week"
    const val GOALS_WIDGET_PERIOD_MONTH = "goals_widget_period_month"
    const val GOALS_WIDGET_PERIOD_YEAR = "goals_widget_period_year"
    /**
     * The period keys run today, week, month, year and custom. Each keeps its own suffix, and none
     * is a prefix of another.
     */
    const val GOALS_WIDGET_PERIOD_CUSTOM = "goals_widget_period_custom"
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
    const val GOALS_WIDGET_BY_DATE_FMT = "goals_widget_by_date_fmt"
    const val GOALS_WIDGET_BOOK = "goals_widget_book"
    const val GOALS_WIDGET_DEADLINE_GOAL = "goals_widget_deadline_goal"

    // Skin Detail
    const val SKIN_DETAIL_DELETING = "skin_detail_deleting"
    const val SKIN_DETAIL_FORKING = "skin_detail_forking"

    // Settings
    const val SETTINGS_PLAYER_SECTION = "settings_player_section"
    const val SETTINGS_COLOR_THEME = "settings_color_theme"
    const val SETTINGS_COLOR_THEME_CD = "settings_color_theme_cd"

    // Customize Theme
    const val SETTINGS_CUSTOMIZE_THEME = "settings_customize_theme"
    const val SETTINGS_CUSTOMIZE_THEME_DESC = "settings_customize_theme_desc"
    const val SETTINGS_CUSTOMIZE_THEME_CD = "settings_customize_theme_cd"
    const val SETTINGS_CURRENT_SKIN = "settings_current_skin"
}
