package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * Widget configuration. Every field has a default, so keys missing from
 * the serialized form decode to these values.
 *
 * [colorSource] decides which colors the widget renders against.
 * The skin-derived hexes ([skinPrimaryHex] and the related fields) are
 * stored here and stay null until set.
 */
@Serializable
data class WidgetSettings(
    val backgroundColorHex: String = "#6750A4",
    val colorSource: WidgetColorSource = WidgetColorSource.SKIN_THEME,
    val palette: ColorPalette = ColorPalette.DEFAULT,
    val skinPrimaryHex: String? = null,
    val skinOnPrimaryHex: String? = null,
    val skinLightPrimaryHex: String? = null,
    val skinLightOnPrimaryHex: String? = null,
    val skinDarkPrimaryHex: String? = null,
    val skinDarkOnPrimaryHex: String? = null,
) {
    /**
     * The empty companion lets extensions be called as WidgetSettings.name(...), and the
     * serialization plugin adds serializer() to it, so removing it breaks such callers.
     */
    companion object
}
