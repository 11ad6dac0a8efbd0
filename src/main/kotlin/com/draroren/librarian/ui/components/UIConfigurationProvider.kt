/*
 * Turns a PlayerUIConfiguration into concrete Compose values: flags for what to show, colors and
 * dp sizes. Most methods read one field or compare the cover-image mode or overlay style. Every
 * color getter routes a custom-theme hex string through parseColor, whose catch turns any
 * exception into gray. The object keeps no state, so its methods can be called in any order.
 */
package com.draroren.librarian.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.ui.BackgroundOverlayStyle
import com.draroren.librarian.domain.ui.CoverImageMode
import com.draroren.librarian.domain.ui.PlayerUIConfiguration

object UIConfigurationProvider {
    // Accepts RRGGBB or AARRGGBB hex; other valid hex lengths give mid gray, unparsable input gives Color.Gray.
    fun parseColor(hex: String): Color {
        return try {
            // Only outer whitespace and one leading # are stripped, so "#FF8000" becomes "FF8000".
            val cleaned = hex.trim().removePrefix("#")
            // Parsing into a Long keeps an eight-digit value with a high alpha byte from
            // overflowing; an empty or non-hex string throws here and ends in Color.Gray.
            val value = cleaned.toLong(16)
            var a = 255
            val r: Int
            val g: Int
            val b: Int
            // The length, not the value, picks the layout: "FF8000" gives r 255, g 128, b 0, with
            // alpha left at 255.
            when (cleaned.length) {
                6 -> {
                    r = ((value shr 16) and 0xFF).toInt()
                    g = ((value shr 8) and 0xFF).toInt()
                    b = (value and 0xFF).toInt()
                }
                8 -> {
                    // Alpha comes first in eight-digit input, so "80FF0000" gives a 128 and r 255.
                    a = ((value shr 24) and 0xFF).toInt()
                    r = ((value shr 16) and 0xFF).toInt()
                    g = ((value shr 8) and 0xFF).toInt()
                    b = (value and 0xFF).toInt()
                }
                else -> {
                    r = 128
                    g = 128
                    b = 128
                }
            }
            // Each channel is divided by 255 into the 0..1 range, so 128 becomes about 0.502.
            Color(r / 255f, g / 255f, b / 255f, a / 255f)
        } catch (e: Exception) {
            Color.Gray
        }
    }

    fun shouldShowBookTitleInTopBar(config: PlayerUIConfiguration): Boolean {
        return config.showBookTitle
    }

    fun shouldScrollLongTitles(config: PlayerUIConfiguration): Boolean {
        return config.scrollLongTitles
    }

    fun shouldUseFullBackground(config: PlayerUIConfiguration): Boolean {
        return config.getCoverImageMode() == CoverImageMode.FULL_BACKGROUND
    }

    fun shouldHideCover(config: PlayerUIConfiguration): Boolean {
        return config.getCoverImageMode() == CoverImageMode.HIDDEN
    }

    fun getOverlayColor(config: PlayerUIConfiguration): Color? {
        // NONE yields null, so callers must handle a missing overlay; only CUSTOM_COLOR reads the
        // theme, and the other styles use fixed alphas from 0.4 to 0.8.
        return when (config.getBackgroundOverlayStyle()) {
            BackgroundOverlayStyle.NONE -> null
            BackgroundOverlayStyle.PARTIAL_OPACITY_WHITE -> Color.White.copy(alpha = 0.8f)
            BackgroundOverlayStyle.PARTIAL_OPACITY_BLACK -> Color.Black.copy(alpha = 0.6f)
            BackgroundOverlayStyle.TINTED_BUTTONS_TEXT -> Color.Black.copy(alpha = 0.4f)
            BackgroundOverlayStyle.CUSTOM_COLOR -> {
                parseColor(config.customColorTheme.overlayColorHex)
            }
        }
    }

    fun getTextColor(config: PlayerUIConfiguration): Color {
        return parseColor(config.customColorTheme.textColorHex)
    }

    fun getPrimaryColor(config: PlayerUIConfiguration): Color {
        return parseColor(config.customColorTheme.primaryColorHex)
    }

    fun getTimeTextColor(config: PlayerUIConfiguration): Color {
        return parseColor(config.customColorTheme.timeTextColorHex)
    }

    fun shouldShowSecondaryControls(config: PlayerUIConfiguration): Boolean {
        return config.showSecondaryControls
    }

    fun shouldUseLargeButtons(config: PlayerUIConfiguration): Boolean {
        return config.largeButtons
    }

    fun shouldUseCompactLayout(config: PlayerUIConfiguration): Boolean {
        return config.compactLayout
    }

    fun shouldUseRoundedCorners(config: PlayerUIConfiguration): Boolean {
        return config.useRoundedCorners
    }

    /**
     * Size and padding read the same flags as shouldUseLargeButtons and shouldUseCompactLayout,
     * giving 56 or 48 dp and 4 or 8 dp.
     */
    fun getButtonSize(config: PlayerUIConfiguration): Dp {
        return if (config.largeButtons) 56.dp else 48.dp
    }

    fun getButtonPadding(config: PlayerUIConfiguration): Dp {
        return if (config.compactLayout) 4.dp else 8.dp
    }
}
