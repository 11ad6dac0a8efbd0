package com.draroren.librarian.resources

/**
 * String resource keys.
 */
object Strings {
    // Library empty state
    const val LIBRARY_EMPTY_ADD_FILES_TO_PATH_FMT = "library_empty_add_files_to_path_fmt"

    // Listening calendar
    const val LISTENING_CALENDAR_HOURS_FMT = "listening_calendar_hours_fmt"
    /**
     * As with every entry in this object, the value is the constant name in lowercase. Keep that
     * pattern when adding keys, so that a key string and its constant can each be found from the
     * other with a plain text search. Values must also stay distinct: two constants sharing a
     * value would resolve to the same text.
     */
    const val LISTENING_CALENDAR_HOURLY_TITLE_FMT = "listening_calendar_hourly_title_fmt"
    const val LISTENING_CALENDAR_NO_SESSIONS = "listening_calendar_no_sessions"
    const val LISTENING_CALENDAR_BOOKS_HEADER = "listening_calendar_books_header"
    const val LISTENING_CALENDAR_CLOSE = "listening_calendar_close"
    /**
     * The four axis keys mark the hourly chart at six-hour steps: hour 0 is midnight, 6 is 6am, 12
     * is noon and 18 is 6pm. No key exists for the end of the day, so a label at hour 24 needs a
     * new key here.
     */
    const val LISTENING_CALENDAR_AXIS_MIDNIGHT = "listening_calendar_axis_midnight"
    const val LISTENING_CALENDAR_AXIS_6AM = "listening_calendar_axis_6am"
    const val LISTENING_CALENDAR_AXIS_NOON = "listening_calendar_axis_noon"
    const val LISTENING_CALENDAR_AXIS_6PM = "listening_calendar_axis_6pm"

    // Backend authentication
    const val BACKEND_AUTH_SEND_MAGIC_LINK = "backend_auth_send_magic_link"
    /**
     * These are const val, so Kotlin copies the string into each call site at compile time.
     * Changing a value only reaches code that is recompiled against this object.
     */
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
    /**
     * This key sits in the theme customizer group but lacks the THEME_CUSTOMIZER_ prefix.
     * Searching by prefix alone will miss it.
     */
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
    /**
     * The note card keys use the singular NOTE_ prefix, so a search for NOTES_ will not find them.
     */
    const val NOTE_CARD_POSITION_FMT = "note_card_position_fmt"
    const val NOTE_CARD_JUMP_TO_POSITION_CD = "note_card_jump_to_position_cd"

    // Library misc
    const val LIBRARY_MENU_TAGS = "library_menu_tags"
    const val LIBRARY_QUEUE_PLAYING_FROM = "library_queue_playing_from"
    const val LIBRARY_QUEUE_BOOK_SINGULAR = "library_queue_book_singular"
    /**
     * Singular and plural are two separate keys rather than one quantity-aware entry. Whatever
     * uses them has to pick one by count, for example the singular for 1 and the plural for 0 or
     * 2.
     */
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
    /**
     * Both permission states have their own key, so the text for either state can change
     * independently.
     */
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
    /**
     * Keys for iOS, desktop and Android-only features sit in the same object as the shared ones. A
     * key here can be defined even where its platform never reads it.
     */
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
    /**
     * The numbered form is kept apart from DESKTOP_CHAPTER_ONE and the loading text. Those cover
     * cases where no chapter number is shown through this key.
     */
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
    /**
     * There is one placeholder key per backend kind rather than a single shared one, so a new
     * backend needs its own entry.
     */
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
    /**
     * There are exactly three bullet keys. Showing a fourth bullet needs a new constant with the
     * next number, following the same pattern.
     */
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
    /**
     * The sender line has three forms: plain, in a group, and to everyone. Each is a separate key,
     * so a new audience kind needs another entry.
     */
    const val COMMUNITY_FROM_SENDER_IN_GROUP = "community_from_sender_in_group"
    const val COMMUNITY_FROM_SENDER_TO_EVERYONE = "community_from_sender_to_everyone"
    const val COMMUNITY_TO_RECIPIENT = "community_to_recipient"
    const val COMMUNITY_SOMEONE = "community_someone"
    /**
     * The four reaction keys form one set. Adding a reaction means adding a key alongside these.
     */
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
    /**
     * These three delivery keys name the show, badge and off choices. Removing one leaves any code
     * that still refers to it without a compiling reference.
     */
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
    /**
     * Like everything else here, this is a string key. The text it names describes the community
     * channel; the key is not the channel id itself.
     */
    const val NOTIFICATION_CHANNEL_COMMUNITY = "notification_channel_community"
    const val NOTIFICATION_CHANNEL_COMMUNITY_DESC = "notification_channel_community_desc"
}
