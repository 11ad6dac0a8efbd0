package com.draroren.librarian.resources

/**
 * Each constant holds a key equal to its own name in lower case. Keep that pairing when adding
 * entries, so a key can be traced back to its constant and the other way round. Because these are
 * const val, Kotlin copies the values into every place that uses them, so changing a value only
 * takes effect in code that is recompiled.
 */
object Strings {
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
    /**
     * CLEAR and SELECT have no feature prefix. They follow the same lower-case rule as the rest,
     * and their keys are just the bare words "clear" and "select".
     */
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
    /**
     * The _FMT and _FORMAT suffixes are part of the key itself. They stay in the value the same
     * way they appear in the name, e.g. PLAYER_BACKGROUND_DARKEN_FMT maps to
     * "player_background_darken_fmt".
     */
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
    /**
     * SETTINGS_MIN is the short key "settings_min". It sits among the shake settings but does not
     * carry the SHAKE part of the name.
     */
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
    /**
     * This entry sits apart from SETTINGS_SYNC_FOLDER, with the alpha backend keys between them.
     * Only the key string matters, so the placement changes nothing.
     */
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
    /**
     * The value is on the next line only for wrapping. It still follows the name-in-lower-case
     * rule.
     */
    const val SETTINGS_CHANGE_LIBRARY_BODY =
        "settings_change_library_body"
    /**
     * No two constants in this object share a key. A new entry whose lower-cased name matches an
     * existing one would give two names for one key.
     */
    const val SETTINGS_PRESET_MINIMALIST = "settings_preset_minimalist"
}
