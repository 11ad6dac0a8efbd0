package com.draroren.librarian.resources

/**
 * String resource keys used to look up user-facing text.
 */
object Strings {
    /**
     * Every value is the lower-case form of its constant's name. The text is stored under that
     * value, not under the constant. Renaming a constant only affects Kotlin callers. Changing a
     * value breaks the lookup unless every text entry stored under the old key is renamed to
     * match.
     */
    const val GOALS_BREAKDOWN_EMPTY = "goals_breakdown_empty"
    /**
     * Values must stay unique across the whole object. Two constants holding the same value would
     * quietly share one piece of text, and editing it for one screen would change the other.
     */
    const val GOALS_BREAKDOWN_FINISHED_ON = "goals_breakdown_finished_on"
    const val GOALS_BREAKDOWN_DAY_MINUTES = "goals_breakdown_day_minutes"
    const val GOALS_BREAKDOWN_ERROR_RETRY = "goals_breakdown_error_retry"
    /**
     * These are const vals, so the compiler copies each value into the code that uses it. After a
     * value changes, compiled code outside this module keeps the old key until it is rebuilt.
     */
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
    /**
     * This key is distinct from AUTH_SKIP_CONTINUE_GUEST and has its own text entry. Changing the
     * wording of one leaves the other as it was.
     */
    const val AUTH_CONTINUE_AS_GUEST = "auth_continue_as_guest"
    /**
     * This key is distinct from AUTH_BACK_TO_SIGN_IN and has its own text entry. Keep the two in
     * step by hand if both should read the same.
     */
    const val AUTH_BACK_TO_LOGIN = "auth_back_to_login"
    const val AUTH_SET_PASSWORD_TITLE = "auth_set_password_title"
    const val AUTH_SET_PASSWORD_DESC = "auth_set_password_desc"
    const val AUTH_NEW_PASSWORD = "auth_new_password"
    /**
     * This key is separate from AUTH_CONFIRM_PASSWORD and is looked up on its own, so wording
     * changed under one key does not reach the other.
     */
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
    /**
     * The notes follow the same numbered pattern as the bullets: one constant per entry, each
     * added by hand.
     */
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
    /**
     * Numbered keys such as these bullets are separate constants. Nothing here builds them from a
     * count, so adding a bullet means adding both a new constant and a text entry under its value.
     */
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
    /**
     * ON and OFF lack the section prefix that every other key carries, so their values are the
     * bare words "on" and "off". Any new key given either of those values would resolve to the
     * same text as these.
     */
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
}
