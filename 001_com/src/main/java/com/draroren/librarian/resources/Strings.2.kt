package com.draroren.librarian.resources

/**
 * Each value is a lookup key, not display text, and always equals its constant's name in lower
 * case (MY_SKINS_DOWNLOAD holds "my_skins_download"). Keep that pattern for new entries so a key
 * can be found from the constant and the other way round. No two constants share a value. Keep it
 * that way, or two call sites would silently resolve to the same entry. Because these are const
 * val, the compiler copies each value into every use site. After changing a value, rebuild
 * everything that reads it, or older compiled code keeps the old key. As a data object, its
 * toString() returns "Strings" rather than an identity hash.
 */
data object Strings {
    const val MY_SKINS_DOWNLOAD = "my_skins_download"
    const val MY_SKINS_MORE_OPTIONS = "my_skins_more_options"
    const val EMPTY_INSTALLED_TITLE = "empty_installed_title"
    const val EMPTY_INSTALLED_MESSAGE = "empty_installed_message"
    const val EMPTY_OWNED_TITLE = "empty_owned_title"
    const val EMPTY_OWNED_MESSAGE = "empty_owned_message"
    /**
     * The skin browser has its own delete keys, SKIN_DELETE_TITLE_BROWSER and
     * SKIN_DELETE_MESSAGE_BROWSER. They are separate keys from these two and can differ in text,
     * so do not merge them.
     */
    const val DELETE_SKIN_TITLE = "delete_skin_title"
    const val DELETE_SKIN_MESSAGE = "delete_skin_message"
    const val DELETE_SKIN_CANCEL = "delete_skin_cancel"
    const val DELETE_SKIN_DELETE = "delete_skin_delete"
    const val SUCCESS_SKIN_APPLIED = "success_skin_applied"
    const val SUCCESS_SKIN_DELETED = "success_skin_deleted"
    const val SUCCESS_SKIN_DOWNLOADED = "success_skin_downloaded"
    const val ERROR_APPLY_SKIN = "error_apply_skin"
    const val ERROR_DELETE_SKIN = "error_delete_skin"
    const val ERROR_DOWNLOAD_SKIN = "error_download_skin"
    const val ERROR_INSTALL_SKIN = "error_install_skin"
    const val ERROR_RETRY = "error_retry"
    const val THEME_BROWSER_TITLE = "theme_browser_title"
    /**
     * The _FMT suffix is part of the name only. The value is still a plain key with no placeholder
     * in it.
     */
    const val THEME_BROWSER_CUSTOM_NAME_FMT = "theme_browser_custom_name_fmt"
    const val THEME_BROWSER_BASE_NAME_FMT = "theme_browser_base_name_fmt"
    const val THEME_BROWSER_BUILT_IN = "theme_browser_built_in"
    const val THEME_BROWSER_OPTIONS_CD = "theme_browser_options_cd"
    const val THEME_BROWSER_CUSTOMIZE = "theme_browser_customize"
    const val THEME_BROWSER_PREVIEW = "theme_browser_preview"
    const val THEME_BROWSER_SHARE = "theme_browser_share"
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
    /**
     * THEME_CHAOS_MODE_TITLE and THEME_BROWSER_CHAOS_MODE_LABEL are distinct keys. The three modes
     * below (off, per launch, per book) each have a separate label key and description key.
     */
    const val THEME_CHAOS_MODE_TITLE = "theme_chaos_mode_title"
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
    const val SKIN_SKINS = "skin_skins"
    const val LOOK_AND_FEEL_TITLE = "look_and_feel_title"
    const val LOOK_AND_FEEL_NAV_ROW_TITLE = "look_and_feel_nav_row_title"
    const val LOOK_AND_FEEL_NAV_ROW_SUMMARY = "look_and_feel_nav_row_summary"
    const val LOOK_AND_FEEL_NAV_ROW_CD = "look_and_feel_nav_row_cd"
    const val LOOK_AND_FEEL_PALETTE_CD = "look_and_feel_palette_cd"
    const val FONT_PICKER_TITLE = "font_picker_title"
    const val FONT_PICKER_ROW_TITLE = "font_picker_row_title"
    const val FONT_PICKER_SCROLL_TO_TOP = "font_picker_scroll_to_top"
    const val FONT_PICKER_SORT_LABEL = "font_picker_sort_label"
    const val FONT_PICKER_SORT_POPULAR = "font_picker_sort_popular"
    const val FONT_PICKER_SORT_ALPHA = "font_picker_sort_alpha"
    const val FONT_PICKER_SOURCE_LABEL = "font_picker_source_label"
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
    const val FONT_PICKER_CAT_ALL = "font_picker_cat_all"
    const val FONT_PICKER_CAT_SANS = "font_picker_cat_sans"
    const val FONT_PICKER_CAT_SERIF = "font_picker_cat_serif"
    const val FONT_PICKER_CAT_DISPLAY = "font_picker_cat_display"
    const val FONT_PICKER_CAT_HANDWRITING = "font_picker_cat_handwriting"
    const val FONT_PICKER_CAT_MONO = "font_picker_cat_mono"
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
    const val FONT_PICKER_TRY_GOOGLE_FONT_FMT = "font_picker_try_google_font_fmt"
    const val FONT_PICKER_CUSTOM_LOADING = "font_picker_custom_loading"
    const val FONT_PICKER_CUSTOM_SUCCESS_FMT = "font_picker_custom_success_fmt"
    const val FONT_PICKER_CUSTOM_ERROR_NOT_FOUND = "font_picker_custom_error_not_found"
    const val FONT_PICKER_CUSTOM_ERROR_NETWORK = "font_picker_custom_error_network"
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
    const val SKIN_DELETE_TITLE_BROWSER = "skin_delete_title_browser"
    const val SKIN_DELETE_MESSAGE_BROWSER = "skin_delete_message_browser"
    const val SKIN_PREVIEW_TITLE = "skin_preview_title"
    /**
     * Several keys here have near-twins in other groups: PLAYER_SLEEP_TIMER and
     * SETTINGS_SLEEP_TIMER, PLAYER_NOW_PLAYING and QUEUE_NOW_PLAYING, PLAYER_QUEUE and
     * QUEUE_LIST_TITLE. Each is its own key, so editing one entry leaves the others unchanged.
     */
    const val PLAYER_TITLE = "player_title"
    const val PLAYER_CAST_AUDIO = "player_cast_audio"
    const val PLAYER_NOW_PLAYING = "player_now_playing"
    const val PLAYER_QUEUE = "player_queue"
    const val PLAYER_SPEED = "player_speed"
    /**
     * PLAYER_TIMER and PLAYER_SLEEP_TIMER, like PLAYER_SPEED and PLAYER_PLAYBACK_SPEED, are
     * separate keys despite the overlapping names.
     */
    const val PLAYER_TIMER = "player_timer"
    const val PLAYER_HIDE_NAV_TABS = "player_hide_nav_tabs"
    const val PLAYER_SHOW_NAV_TABS = "player_show_nav_tabs"
    const val PLAYER_NAVIGATION_LEFT = "player_navigation_left"
    const val PLAYER_NAVIGATION_RIGHT = "player_navigation_right"
    const val PLAYER_NAVIGATION_HIDE = "player_navigation_hide"
    const val PLAYER_ENTER_DRIVE_MODE = "player_enter_drive_mode"
    const val PLAYER_EXIT_DRIVE_MODE = "player_exit_drive_mode"
    const val PLAYER_TIME_LEFT = "player_time_left"
    const val PLAYER_NO_BOOK = "player_no_book"
    const val PLAYER_SELECT_BOOK = "player_select_book"
    const val PLAYER_SLEEP_TIMER = "player_sleep_timer"
    const val PLAYER_PLAYBACK_SPEED = "player_playback_speed"
    const val PLAYER_BOOK_DETAILS = "player_book_details"
    const val PLAYER_HISTORY_BOOKMARKS = "player_history_bookmarks"
    const val PLAYER_REROLL_SKIN = "player_reroll_skin"
    const val PLAYER_REROLL_COLORS = "player_reroll_colors"
    const val QUEUE_CREATE_TITLE = "queue_create_title"
    const val QUEUE_NAME = "queue_name"
    const val QUEUE_CREATE = "queue_create"
    const val QUEUE_DELETE_TITLE = "queue_delete_title"
    const val QUEUE_DELETE_MESSAGE = "queue_delete_message"
    const val QUEUE_EDIT_TITLE = "queue_edit_title"
    const val QUEUE_SAVE = "queue_save"
    const val QUEUE_LIST_TITLE = "queue_list_title"
    const val QUEUE_NEW = "queue_new"
    const val QUEUE_CLOSE = "queue_close"
    /**
     * QUEUE_MANAGE_TITLE and QUEUE_MANAGER_TITLE differ by only two letters but are different
     * keys. The same goes for QUEUE_CREATE, QUEUE_CREATE_SINGLE and QUEUE_CREATE_TITLE, so check
     * the exact name when picking one.
     */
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
     * The QUEUE_MANAGER_ keys form their own set, separate from the QUEUE_ keys above. For
     * example, QUEUE_MANAGER_REMOVE and QUEUE_REMOVE are separate entries.
     */
    const val QUEUE_MANAGER_TITLE = "queue_manager_title"
    const val QUEUE_MANAGER_EMPTY = "queue_manager_empty"
    const val QUEUE_MANAGER_MOVE_UP = "queue_manager_move_up"
    const val QUEUE_MANAGER_MOVE_DOWN = "queue_manager_move_down"
    const val QUEUE_MANAGER_REMOVE = "queue_manager_remove"
    const val QUEUE_MANAGER_UNKNOWN_TITLE = "queue_manager_unknown_title"
    const val QUEUE_MANAGER_UNKNOWN_AUTHOR = "queue_manager_unknown_author"
    const val QUEUE_MANAGER_ADD_RECOMMENDATION = "queue_manager_add_recommendation"
    const val QUEUE_MANAGER_CHIP_RECOMMENDATION = "queue_manager_chip_recommendation"
    const val QUEUE_MANAGER_CHIP_NOT_IN_LIBRARY = "queue_manager_chip_not_in_library"
    const val QUEUE_MANAGER_DIALOG_TITLE_LABEL = "queue_manager_dialog_title_label"
    const val QUEUE_MANAGER_DIALOG_AUTHOR_LABEL = "queue_manager_dialog_author_label"
    const val QUEUE_MANAGER_DIALOG_NOTE_LABEL = "queue_manager_dialog_note_label"
    /**
     * SETTINGS_COLOR_PALETTE and LOOK_AND_FEEL_PALETTE_CD are different keys, and so are
     * SETTINGS_THEME and THEME_COLORS.
     */
    const val SETTINGS_TEST_DOWNLOAD = "settings_test_download"
    const val SETTINGS_THEME = "settings_theme"
    const val SETTINGS_SLEEP_TIMER = "settings_sleep_timer"
    const val SETTINGS_MINUTES = "settings_minutes"
    const val SETTINGS_OPEN_LOCATION = "settings_open_location"
    const val SETTINGS_SELECT_LOCATION = "settings_select_location"
    const val SETTINGS_COLOR_PALETTE = "settings_color_palette"
    const val SETTINGS_MANAGE_PALETTES = "settings_manage_palettes"
    const val SETTINGS_OVERLAY_DIRECTION = "settings_overlay_direction"
    const val SETTINGS_PLAYER_STYLE = "settings_player_style"
    const val SETTINGS_COVER_DISPLAY = "settings_cover_display"
    const val SETTINGS_COVER_SIZE = "settings_cover_size"
    const val SETTINGS_BACKGROUND_OVERLAY = "settings_background_overlay"
    const val SETTINGS_AUTO_DOWNLOAD_SERIES = "settings_auto_download_series"
    const val SETTINGS_AUTO_DOWNLOAD_SERIES_DESC = "settings_auto_download_series_desc"
    const val SETTINGS_AUTO_CONTINUE_SERIES = "settings_auto_continue_series"
    const val SETTINGS_AUTO_CONTINUE_SERIES_DESC = "settings_auto_continue_series_desc"
    /**
     * The five customizer keys name the colour roles one by one: primary, secondary, background,
     * surface and text. A new role needs its own key added here.
     */
    const val CUSTOMIZER_TITLE = "customizer_title"
    const val CUSTOMIZER_PRIMARY = "customizer_primary"
    const val CUSTOMIZER_SECONDARY = "customizer_secondary"
    const val CUSTOMIZER_BACKGROUND = "customizer_background"
    const val CUSTOMIZER_SURFACE = "customizer_surface"
    const val CUSTOMIZER_TEXT = "customizer_text"
}
