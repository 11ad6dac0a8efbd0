package com.draroren.librarian.resources

/**
 * Every value here is the constant's own name in lower case, so a key can be matched to its
 * constant by eye. Keeping to that pattern also keeps the values distinct, because Kotlin already
 * rejects two members with the same name. A value that breaks the pattern could quietly equal
 * another key, and the two constants could then no longer be told apart.
 */
object Strings {
    /**
     * These are const val, so the compiler copies each literal into every place that reads it.
     * Changing a value has no effect on already compiled callers until they are rebuilt too.
     * Renaming a constant while keeping its value leaves every stored or compared key unchanged.
     */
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
    /**
     * This group has no CONFIG_ prefix, unlike the per-backend help keys further down, so a search
     * for config help keys will not find it.
     */
    const val LITE_HELP_TITLE = "lite_help_title"
    const val LITE_HELP_SUMMARY = "lite_help_summary"
    const val LITE_HELP_STEP_URL = "lite_help_step_url"
    const val LITE_HELP_STEP_SIGNIN = "lite_help_step_signin"
    const val LITE_HELP_STEP_CONNECTED = "lite_help_step_connected"
    /**
     * The AUTH_ group sits apart from the CONFIG_ keys. Its values carry the same auth_ prefix as
     * the constant names.
     */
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
    /**
     * Step keys are numbered from 1 with no gaps. ABS, GDRIVE, PLEX and DROPBOX each have their
     * own count, so code that builds a key from a step number must stop at the last one that
     * exists for that backend.
     */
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
    /**
     * GDRIVE has four steps where ABS has three. A single step count cannot serve every backend.
     */
    const val CONFIG_GDRIVE_HELP_STEP_1 = "config_gdrive_help_step_1"
    const val CONFIG_GDRIVE_HELP_STEP_2 = "config_gdrive_help_step_2"
    const val CONFIG_GDRIVE_HELP_STEP_3 = "config_gdrive_help_step_3"
    const val CONFIG_GDRIVE_HELP_STEP_4 = "config_gdrive_help_step_4"
    const val CONFIG_GDRIVE_HELP_LINK_OAUTH = "config_gdrive_help_link_oauth"
    const val CONFIG_GDRIVE_HELP_LINK_DRIVE = "config_gdrive_help_link_drive"
    const val CONFIG_GDRIVE_FOLDER_ID_LABEL = "config_gdrive_folder_id_label"
    const val CONFIG_GDRIVE_FOLDER_ID_SUPPORTING = "config_gdrive_folder_id_supporting"
    /**
     * The doubled word in this name comes from the prefix CONFIG_GDRIVE_FOLDER_LABEL plus the
     * _LABEL suffix used by the other field keys. The value repeats it the same way.
     */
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
    /**
     * Constants in this group share the BACKEND_DETAIL_ prefix in both name and value. The prefix
     * has no backend part, so the same key is used whatever the backend.
     */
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
    /**
     * REACHABLE and NOT_REACHABLE are two separate keys, not one key with a flag. Both must stay
     * in step when either is changed.
     */
    const val BACKEND_DETAIL_REACHABLE = "backend_detail_reachable"
    const val BACKEND_DETAIL_NOT_REACHABLE = "backend_detail_not_reachable"
    const val BACKEND_DETAIL_LISTENING_STATS = "backend_detail_listening_stats"
    const val BACKEND_DETAIL_TOTAL_TIME = "backend_detail_total_time"
    const val BACKEND_DETAIL_TODAY = "backend_detail_today"
    const val BACKEND_DETAIL_STATS_ERROR = "backend_detail_stats_error"
    const val BACKEND_DETAIL_RECENT_ACTIVITY = "backend_detail_recent_activity"
    const val BACKEND_DETAIL_PLAY_COUNT = "backend_detail_play_count"
    const val BACKEND_DETAIL_WHAT_THIS_GIVES = "backend_detail_what_this_gives"
    /**
     * COLLAPSE and EXPAND are likewise a pair of keys for the two states.
     */
    const val BACKEND_DETAIL_COLLAPSE = "backend_detail_collapse"
    const val BACKEND_DETAIL_EXPAND = "backend_detail_expand"
    const val BACKEND_DETAIL_UNKNOWN = "backend_detail_unknown"

    // Backend info: name, description and bullets per backend
    const val BACKEND_INFO_SERVER_NAME = "backend_info_server_name"
    /**
     * In this group the backend is the third word of the key (server, lite, abs, plex), and the
     * last part names the field.
     */
    const val BACKEND_INFO_SERVER_DESCRIPTION = "backend_info_server_description"
    /**
     * Bullets are numbered from 1. SERVER and LITE each have five, while ABS has four, so the
     * count differs between backends.
     */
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
}
