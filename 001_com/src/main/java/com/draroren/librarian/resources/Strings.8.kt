package com.draroren.librarian.resources

// String resource keys for the settings presets, cover and overlay options, jump lock,
// and the skin editor screens.
object Strings {
    // Settings presets.
    const val SETTINGS_PRESET_MAXIMALIST = "settings_preset_maximalist"

    // Preset card descriptions.
    const val SETTINGS_PRESET_MINIMALIST_DESC = "settings_preset_minimalist_desc"
    /**
     * Every value here is its constant's name in lower case, and no two values repeat. Keep both
     * rules when adding a key, so each name maps to exactly one distinct key. Because these are
     * const val, each string is copied into its callers at compile time, so callers must be
     * rebuilt after a value changes.
     */
    const val SETTINGS_PRESET_MAXIMALIST_DESC = "settings_preset_maximalist_desc"
    const val SETTINGS_PRESET_CUSTOM_DESC = "settings_preset_custom_desc"

    // Cover art modes
    const val SETTINGS_COVER_MODE_HIDDEN = "settings_cover_mode_hidden"
    const val SETTINGS_COVER_MODE_NORMAL = "settings_cover_mode_normal"
    const val SETTINGS_COVER_MODE_FULL_BACKGROUND = "settings_cover_mode_full_background"
    /**
     * Each cover mode above has a _DESC twin with the same stem. A new mode needs both keys, or
     * its description has nothing to look up.
     */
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
    /**
     * Same pairing as the cover modes: every overlay option has a matching _DESC key with the same
     * stem. Add or remove both together.
     */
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
    /**
     * DRIVE_MODE and EXIT_DRIVE_MODE are opposites, as are the landscape/portrait, show/hide grid
     * and enable/disable snapping keys below. Keep each pair complete when editing.
     */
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
    /**
     * LEFT, CENTER and RIGHT cover one axis, and TOP, MIDDLE and BOTTOM cover the other. Keep all
     * six together.
     */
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

}
