/*
 * Holds Compose snapshot state for editing a player background as a solid colour, an image with
 * filters, or a gradient, and converts that state into either a skin BackgroundUpdate or a
 * PlayerBackgroundOverride. Hex strings come in through parseDisplayColor and go out as
 * "#AARRGGBB" through colorToHexArgb. The mode string decides which fields each conversion reads,
 * and any mode other than "image" or "gradient" is handled as a solid colour. The image filter
 * fields reach only the override, never the update.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.graphics.toArgb
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.draroren.librarian.domain.player2.GradientDefinition
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import com.draroren.librarian.ui.screens.skineditor.BackgroundUpdate

/**
 * Editable state for a player background: solid color, image with filters, or gradient.
 */
internal class BackgroundEditorFields(
    initialMode: String = "color",
    initialColorHex: String? = null,
    initialImage: String? = null,
    initialGradient: GradientDefinition? = null,
    initialImageOpacity: Float = 1f,
    initialImageBackgroundColor: String? = null,
    initialImageBlurRadius: Int = 0,
    initialImageLightenDarken: Float = 0f,
    defaultColor: Color = Color.Transparent,
    defaultSecondColor: Color = Color.White,
) {
    var mode by mutableStateOf(initialMode)
    /**
     * defaultColor applies only when no hex is given; an unparseable hex becomes Transparent
     * instead, because parseDisplayColor never returns null.
     */
    var color by mutableStateOf(initialColorHex?.parseDisplayColor() ?: defaultColor)
    var image by mutableStateOf(initialImage.orEmpty())
    var imageOpacity by mutableStateOf(initialImageOpacity)
    var imageBackgroundColor by mutableStateOf(initialImageBackgroundColor?.parseDisplayColor() ?: Color.Black)
    var imageBlurRadius by mutableStateOf(initialImageBlurRadius)
    var imageLightenDarken by mutableStateOf(initialImageLightenDarken)
    var gradientType by mutableStateOf(initialGradient?.type ?: "linear")
    /**
     * When no gradient is given, there are two stops, defaultSecondColor then defaultColor. A
     * gradient with an empty colour list gives no stops, which fails isValid in gradient mode.
     */
    val gradientStops: SnapshotStateList<Color> = mutableStateListOf(
        *(initialGradient?.colors?.map { it.parseDisplayColor() }?.toTypedArray()
            ?: arrayOf(defaultSecondColor, defaultColor))
    )
    var gradientAngle by mutableStateOf(initialGradient?.angle ?: 0f)
    var editingStopIndex by mutableStateOf<Int?>(0)

    /**
     * An unrecognised mode falls through to true, matching how both conversions treat it as colour
     * mode.
     */
    val isValid: Boolean
        get() = when (mode) {
            "image" -> image.isNotBlank()
            "gradient" -> gradientStops.size >= 2
            else -> true
        }

    fun resetImageFilters() {
        imageOpacity = 1f
        imageBackgroundColor = Color.Black
        imageBlurRadius = 0
        imageLightenDarken = 0f
    }

    /**
     * Compares against the values set by resetImageFilters. Opacity counts as unchanged from 0.999
     * upward, so 0.9995 is not custom.
     */
    val hasCustomImageFilters: Boolean
        get() = imageOpacity < 0.999f ||
            imageBlurRadius > 0 ||
            imageLightenDarken != 0f ||
            imageBackgroundColor != Color.Black

    /**
     * In image mode a blank path becomes null. Opacity, blur, lighten/darken and backing colour
     * are not carried here.
     */
    fun toUpdate(): BackgroundUpdate {
        return when (mode) {
            "image" -> {
                BackgroundUpdate(
                    null,
                    image.ifBlank { null },
                    null,
                )
            }
            "gradient" -> {
                BackgroundUpdate(
                    null,
                    null,
                    GradientDefinition(
                        type = gradientType,
                        colors = gradientStops.map { it.colorToHexArgb() },
                        angle = gradientAngle,
                    ),
                )
            }
            else -> {
                BackgroundUpdate(color.colorToHexArgb(), null, null)
            }
        }
    }

    /**
     * Unlike toUpdate, image mode here includes every filter field, and any unrecognised mode is
     * written out as "color".
     */
    fun toPlayerBackgroundOverride(): PlayerBackgroundOverride {
        return when (mode) {
            "image" -> PlayerBackgroundOverride(
                mode = "image",
                image = image.ifBlank { null },
                imageOpacity = imageOpacity,
                imageLightenDarken = imageLightenDarken,
                imageBlurRadius = imageBlurRadius,
                imageBackgroundColor = imageBackgroundColor.colorToHexArgb(),
            )
            "gradient" -> PlayerBackgroundOverride(
                mode = "gradient",
                gradient = GradientDefinition(
                    type = gradientType,
                    colors = gradientStops.map { it.colorToHexArgb() },
                    angle = gradientAngle,
                ),
            )
            else -> PlayerBackgroundOverride(
                mode = "color",
                color = color.colorToHexArgb(),
            )
        }
    }
}

/** "#RRGGBB" or "#AARRGGBB" as a colour; anything else is transparent. */
private fun String.parseDisplayColor(): Color = runCatching {
    val clean = removePrefix("#")
    // A non-hex string throws here, and runCatching turns that into Transparent.
    val value = clean.toLong(16)
    // Six digits get full alpha, so "#FF8800" becomes 0xFFFF8800. Eight digits are used as given,
    // with the first two digits as alpha.
    Color(if (clean.length == 6) 0xFF000000L or value else value)
}.getOrDefault(Color.Transparent)

/** The colour as "#AARRGGBB", the form skins store. */
private fun Color.colorToHexArgb(): String = "#%08X".format(toArgb())
