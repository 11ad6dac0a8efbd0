package com.draroren.librarian.resources

/**
 * Every member is a compile-time String constant, and each value is the constant's name in lower
 * case (SETTINGS_WIFI_ONLY holds "settings_wifi_only"). New entries should follow that form so a
 * key string can be found from its name and the reverse. A const val is inlined into each use site
 * when that site is compiled. Renaming a constant breaks callers at compile time, but changing
 * only its value reaches a caller only once that caller is recompiled. The compiler never checks
 * that values are distinct, so a copied line with an unchanged value still builds and gives two
 * names for the same key.
 */
public object Strings {
  public const val SETTINGS_LOOK_AND_FEEL_DESC: String = "settings_look_and_feel_desc"

  // Section: Appearance
  public const val SETTINGS_BROWSE_SKINS: String = "settings_browse_skins"

  public const val SETTINGS_BROWSE_SKINS_DESC: String = "settings_browse_skins_desc"

  public const val SETTINGS_BROWSE_SKINS_CD: String = "settings_browse_skins_cd"

  // Section: Playback > Audio
  public const val SETTINGS_AUDIO_SECTION: String = "settings_audio_section"

  public const val SETTINGS_DEFAULT_SPEED: String = "settings_default_speed"

  public const val SETTINGS_DEFAULT_SPEED_DESC: String = "settings_default_speed_desc"

  public const val SETTINGS_SKIP_SILENCES: String = "settings_skip_silences"

  public const val SETTINGS_SKIP_SILENCES_DESC: String = "settings_skip_silences_desc"

  public const val SETTINGS_VOICE_BOOST: String = "settings_voice_boost"

  public const val SETTINGS_VOICE_BOOST_DESC: String = "settings_voice_boost_desc"

  public const val SETTINGS_VOICE_BOOST_OFF: String = "settings_voice_boost_off"

  public const val SETTINGS_EQ: String = "settings_eq"

  public const val SETTINGS_EQ_DESC: String = "settings_eq_desc"

  // Section: Playback > Behavior
  public const val SETTINGS_AUTO_SKIP_SILENCES: String = "settings_auto_skip_silences"

  public const val SETTINGS_AUTO_SKIP_SILENCES_DESC: String = "settings_auto_skip_silences_desc"

  public const val SETTINGS_AUTO_START: String = "settings_auto_start"

  public const val SETTINGS_AUTO_START_DESC: String = "settings_auto_start_desc"

  public const val SETTINGS_REWIND_ON_RESUME: String = "settings_rewind_on_resume"

  public const val SETTINGS_REWIND_ON_RESUME_DESC: String = "settings_rewind_on_resume_desc"

  public const val SETTINGS_KEEP_MEDIA_CONTROLS: String = "settings_keep_media_controls"

  public const val SETTINGS_KEEP_MEDIA_CONTROLS_DESC: String = "settings_keep_media_controls_desc"

  public const val SETTINGS_PAUSE_ON_NOTIFICATION: String = "settings_pause_on_notification"

  public const val SETTINGS_PAUSE_ON_NOTIFICATION_DESC: String = "settings_pause_on_notification_desc"

  // Section: Downloads
  public const val SETTINGS_DOWNLOADS_SECTION: String = "settings_downloads_section"

  public const val SETTINGS_WIFI_ONLY: String = "settings_wifi_only"

  public const val SETTINGS_WIFI_ONLY_DESC: String = "settings_wifi_only_desc"

  // Section: Files
  public const val SETTINGS_FILES_SECTION: String = "settings_files_section"

  public const val SETTINGS_PREFER_IN_APP_FILE_VIEWER: String = "settings_prefer_in_app_file_viewer"

  public const val SETTINGS_PREFER_IN_APP_FILE_VIEWER_DESC: String = "settings_prefer_in_app_file_viewer_desc"

  // Section: Downloads > Favorite Auto-Actions
  public const val SETTINGS_FAVORITE_AUTO_ACTION: String = "settings_favorite_auto_action"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_DESC: String = "settings_favorite_auto_action_desc"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_NONE: String = "settings_favorite_auto_action_none"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_QUEUE: String = "settings_favorite_auto_action_queue"

  public const val SETTINGS_FAVORITE_AUTO_ACTION_DOWNLOAD: String = "settings_favorite_auto_action_download"

  // Section: Battery Optimization
  public const val SETTINGS_BATTERY_OPTIMIZATION: String = "settings_battery_optimization"

  public const val SETTINGS_BATTERY_OPTIMIZATION_DISABLED: String = "settings_battery_optimization_disabled"

  public const val SETTINGS_BATTERY_OPTIMIZATION_ENABLED: String = "settings_battery_optimization_enabled"

  // Section: Sync
  public const val SETTINGS_SYNC_SECTION: String = "settings_sync_section"

  public const val SETTINGS_AUTO_SYNC: String = "settings_auto_sync"

  public const val SETTINGS_AUTO_SYNC_DESC: String = "settings_auto_sync_desc"

  // Section: Notifications
  public const val SETTINGS_NOTIFICATIONS_SECTION: String = "settings_notifications_section"

  public const val SETTINGS_ENABLE_NOTIFICATIONS: String = "settings_enable_notifications"

  public const val SETTINGS_ENABLE_NOTIFICATIONS_DESC: String = "settings_enable_notifications_desc"

  public const val SETTINGS_IN_APP_BADGE_NOTIFICATIONS: String = "settings_in_app_badge_notifications"

  public const val SETTINGS_IN_APP_BADGE_NOTIFICATIONS_DESC: String = "settings_in_app_badge_notifications_desc"

  // Section: Network
  public const val SETTINGS_NETWORK_SECTION: String = "settings_network_section"

  public const val SETTINGS_SERVER_CONFIG: String = "settings_server_config"

  // Section: Data
  public const val SETTINGS_DATA_SECTION: String = "settings_data_section"

  public const val SETTINGS_RESET_DEFAULTS: String = "settings_reset_defaults"

  public const val SETTINGS_RESET_DEFAULTS_DESC: String = "settings_reset_defaults_desc"

  public const val SETTINGS_LOGOUT: String = "settings_logout"

  public const val SETTINGS_DANGER_ZONE: String = "settings_danger_zone"

  /**
   * The section comments only order the source, and no value carries its section. Moving a
   * constant under another heading therefore leaves its key unchanged, as with this one and
   * SETTINGS_DANGER_ZONE sitting below the Data heading.
   */
  public const val SETTINGS_PLAYBACK_BEHAVIOR: String = "settings_playback_behavior"

  public const val SETTINGS_SOUND_ENHANCEMENTS: String = "settings_sound_enhancements"

  public const val SETTINGS_HELP_SECTION: String = "settings_help_section"

  public const val SETTINGS_LOGOUT_DESC: String = "settings_logout_desc"

  public const val SETTINGS_CLEAR_DATA: String = "settings_clear_data"

  public const val SETTINGS_CLEAR_DATA_DESC: String = "settings_clear_data_desc"

  // Section: Developer
  public const val SETTINGS_DEV_TOOLS: String = "settings_dev_tools"

  public const val SETTINGS_REQUEST_TRACKER: String = "settings_request_tracker"

  public const val SETTINGS_REQUEST_TRACKER_DESC: String = "settings_request_tracker_desc"

  public const val SETTINGS_LOG_VIEWER: String = "settings_log_viewer"

  public const val SETTINGS_LOG_VIEWER_DESC: String = "settings_log_viewer_desc"

  public const val SETTINGS_HEARTBEAT_LOG: String = "settings_heartbeat_log"

  public const val SETTINGS_HEARTBEAT_LOG_DESC: String = "settings_heartbeat_log_desc"

  public const val SETTINGS_SHOW_FTUE: String = "settings_show_ftue"

  public const val SETTINGS_SHOW_FTUE_DESC: String = "settings_show_ftue_desc"

  // Dialogs
  public const val SETTINGS_PLAYBACK_SPEED_TITLE: String = "settings_playback_speed_title"

  public const val SETTINGS_SPEED_MIN: String = "settings_speed_min"

  public const val SETTINGS_SPEED_MAX: String = "settings_speed_max"

  public const val SETTINGS_LOCAL_FOLDER: String = "settings_local_folder"

  public const val SETTINGS_PERMISSION_NEEDED: String = "settings_permission_needed"

  public const val SETTINGS_NO_FOLDER: String = "settings_no_folder"

  public const val SETTINGS_CHANGE_LIBRARY_TITLE: String = "settings_change_library_title"

  public const val SETTINGS_CHANGE_LIBRARY_CONFIRM: String = "settings_change_library_confirm"

  public const val SETTINGS_DEVICE_NAME: String = "settings_device_name"

  public const val SETTINGS_DEVICE_NAME_DESC: String = "settings_device_name_desc"

  public const val SETTINGS_DEVICE_NAME_EDIT_CD: String = "settings_device_name_edit_cd"

  public const val SETTINGS_PLATFORM_DEFAULT: String = "settings_platform_default"

  public const val SETTINGS_SYNC_INTERVAL: String = "settings_sync_interval"

  public const val SETTINGS_SYNC_INTERVAL_DESC: String = "settings_sync_interval_desc"

  public const val SETTINGS_EVERY_MINUTE: String = "settings_every_minute"

  public const val SETTINGS_EVERY_N_MINUTES: String = "settings_every_n_minutes"

  public const val SETTINGS_OVERLAY_OPACITY: String = "settings_overlay_opacity"

  public const val SETTINGS_OPACITY_MIN: String = "settings_opacity_min"

  public const val SETTINGS_OPACITY_MAX: String = "settings_opacity_max"

  public const val SETTINGS_LIGHT_DARK_MODE: String = "settings_light_dark_mode"

  public const val SETTINGS_SEARCH_HINT: String = "settings_search_hint"

  public const val SETTINGS_SEARCH_NO_RESULTS: String = "settings_search_no_results"

  public const val SETTINGS_RESET_DIALOG_TITLE: String = "settings_reset_dialog_title"

  public const val SETTINGS_RESET_DIALOG_MESSAGE: String = "settings_reset_dialog_message"

  public const val SETTINGS_RESET_DIALOG_CONFIRM: String = "settings_reset_dialog_confirm"

  public const val SETTINGS_CLEAR_DATA_DIALOG_TITLE: String = "settings_clear_data_dialog_title"

  public const val SETTINGS_CLEAR_DATA_DIALOG_MESSAGE: String = "settings_clear_data_dialog_message"

  public const val SETTINGS_CLEAR_DATA_DIALOG_CONFIRM: String = "settings_clear_data_dialog_confirm"

  public const val SETTINGS_LOGOUT_DIALOG_TITLE: String = "settings_logout_dialog_title"

  public const val SETTINGS_LOGOUT_DIALOG_MESSAGE: String = "settings_logout_dialog_message"

  public const val SETTINGS_LOGOUT_DIALOG_CONFIRM: String = "settings_logout_dialog_confirm"

  /**
   * The value is wrapped onto the next line only for length. It is still the lower-cased name,
   * like the single-line entries.
   */
  public const val SETTINGS_CHANGE_LIBRARY_DIALOG_MESSAGE: String =
      "settings_change_library_dialog_message"

  public const val SETTINGS_LIBRARIAN_AUDIOBOOKS: String = "settings_librarian_audiobooks"

  /**
   * The list screen's keys start with "playlists_" and one playlist's keys start with
   * "playlist_detail_". A text search for one prefix does not match the other.
   */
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

  /**
   * Catalog picker, add-recommendation and status keys below all keep the PLAYLIST_DETAIL_ prefix,
   * although they have their own headings.
   */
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

  /**
   * BACKEND_SERVER_ has the connect-help keys besides the three keys every backend has.
   */
  public const val BACKEND_SERVER_NAME: String = "backend_server_name"

  public const val BACKEND_SERVER_TAGLINE: String = "backend_server_tagline"

  public const val BACKEND_SERVER_CAPABILITIES: String = "backend_server_capabilities"

  /**
   * The STEP_ and LINK_ keys below continue the same BACKEND_SERVER_CONNECT_HELP_ prefix. Adding
   * one more step or link means one more constant of that form, because nothing here lists or
   * counts them.
   */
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

  /**
   * Each backend has exactly _NAME, _TAGLINE and _CAPABILITIES in that order: LITE, ABS, PLEX,
   * DRIVE, DROPBOX, LOCAL_FOLDER. A new backend needs all three keys in the same form.
   */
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

  /**
   * This single key is not tied to any one backend's prefix.
   */
  public const val BACKEND_COMING_SOON: String = "backend_coming_soon"

  // Lite server banner
  public const val LITE_SERVER_BANNER_MESSAGE: String = "lite_server_banner_message"

  public const val LITE_SERVER_BANNER_CONNECT: String = "lite_server_banner_connect"

  public const val LITE_SERVER_BANNER_DISMISS_CD: String = "lite_server_banner_dismiss_cd"

  // Backend auth password visibility
  public const val BACKEND_AUTH_HIDE_PASSWORD_CD: String = "backend_auth_hide_password_cd"

  /**
   * This pair and PROFILE_EDIT_HIDE_PASSWORD_CD / PROFILE_EDIT_SHOW_PASSWORD_CD have different
   * values. The auth and profile texts resolve independently, and changing one pair leaves the
   * other as it was.
   */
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

  /**
   * This is kept separate from the BACKEND_AUTH_ pair above, so this screen's value can change
   * without affecting that one.
   */
  public const val PROFILE_EDIT_HIDE_PASSWORD_CD: String = "profile_edit_hide_password_cd"

  public const val PROFILE_EDIT_SHOW_PASSWORD_CD: String = "profile_edit_show_password_cd"

  public const val PROFILE_EDIT_SAVE_CHANGES: String = "profile_edit_save_changes"
}
