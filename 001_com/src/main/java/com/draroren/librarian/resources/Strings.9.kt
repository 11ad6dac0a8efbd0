package com.draroren.librarian.resources

/**
 * Holds only lookup keys, never display text. Each value is its constant name in lowercase, e.g.
 * FEEDBACK_CATEGORY_BUG holds "feedback_category_bug". Keep that pattern so a key found in either
 * form can be traced to the other. Being const val, these values are copied into calling code at
 * compile time, so a changed value reaches another module only after that module is recompiled.
 */
object Strings {
    // String keys
    const val SKIN_EDITOR_ATTR_ACTIVE_COLOR = "skin_editor_attr_active_color"
    /**
     * Values must stay distinct across the whole object. Two constants sharing one value could not
     * be told apart by anything that looks text up by that value. Declaration order has no effect
     * on lookup, so new keys can be placed next to the others with the same prefix.
     */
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
    /**
     * PLAY_PAUSE, PLAY and PAUSE are three separate keys. Nothing here maps one to another, so
     * each needs its own entry wherever the keys are resolved.
     */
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
    /**
     * Keys are grouped by a leading prefix (SKIN_EDITOR_, PLAYER_, FEEDBACK_, HISTORY_DIALOG_,
     * CHARACTER_EDITOR_, FIX_MATCH_, CONTRIBUTION_EDIT_, CONFIG_). This group's PLAYER_ keys are
     * split: some sit here and the rest come after FEEDBACK_ and OVERFLOW_MENU_CD.
     */
    const val PLAYER_MENU_UNDO_LAST_JUMP = "player_menu_undo_last_jump"
    /**
     * SEND_FEEDBACK carries no group prefix, unlike the FEEDBACK_ keys that follow. A search by
     * prefix will miss it.
     */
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
    /**
     * OVERFLOW_MENU_CD also has no group prefix, so it is found only by its exact name.
     */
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
    /**
     * The ten REL_ keys are separate values with no shared base. A new relationship kind needs a
     * new key here rather than reuse of an existing one.
     */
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
    /**
     * FIX_MATCH_ keys are not in use order: BATCH_PROGRESS sits among the search and dismiss keys,
     * and the BATCH_COMPLETE group comes last. Look them up by name, not by position.
     */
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
    /**
     * CONTRIBUTION_EDIT_DESCRIPTION_TEXT and CONTRIBUTION_EDIT_DESCRIPTION_LABEL are different
     * keys with different values. Mixing them up still compiles, because both are plain strings.
     */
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
}
