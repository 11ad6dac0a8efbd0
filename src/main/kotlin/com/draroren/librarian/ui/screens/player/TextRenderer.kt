/*
 * Renders one text element of a player skin. The string comes from the element's format template
 * when it has one, otherwise from its data binding on the playback state. The font is chosen from
 * the settings overrides and the skin's typography, and the text is drawn in a Box that can have a
 * tap action, marquee scrolling and a background. To keep text legible, the text colour is
 * compared with the background under it and swapped for black or white when their luminances are
 * too close. That background is the explicit one, else the parent's, else an average sampled from
 * the skin bitmap and cached per element.
 */
package com.draroren.librarian.ui.screens.player

import kotlin.math.abs
import androidx.compose.ui.graphics.luminance
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.FontDefinition
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.util.noPaddingTextStyle
import io.ktor.client.HttpClient
import kotlin.math.roundToInt
import org.koin.compose.koinInject

/**
 * skinWidth and skinHeight define the skin coordinate space used to map element rectangles onto
 * the background bitmap. A non-null appTypographyFont takes precedence over the active skin's
 * manifest typography.
 */
class TextRenderer(
    private val theme: ColorTheme,
    private val backgroundBitmap: ImageBitmap? = null,
    private val skinWidth: Int = 360,
    private val skinHeight: Int = 800,
    private val fonts: List<FontDefinition> = emptyList(),
    private val skinInstallPath: String? = null,
    private val appTypographyFont: String? = null
) : ElementRenderer {

    /**
     * Keyed by element id, so each element's sampled background is computed at most once per
     * renderer instance. A White fallback stored here is reused just like a real sample.
     */
    private val elementBgColorCache = HashMap<String, Color>()

    /**
     * Built on first use only, so renderers whose elements all have explicit or parent backgrounds
     * never convert the bitmap.
     */
    private val backgroundPixelMap: PixelMap? by lazy {
        backgroundBitmap?.toPixelMap()
    }

    /**
     * Averages the bitmap colours inside the element's rectangle after scaling it from skin
     * coordinates to bitmap pixels. Returns null when there is no bitmap or it has zero width or
     * height.
     */
    private fun sampleBackgroundUnderElement(element: SkinElement): Color? {
        val bitmap = backgroundBitmap ?: return null
        val pixelMap = backgroundPixelMap ?: return null

        val bw = bitmap.width
        val bh = bitmap.height
        if (bw == 0 || bh == 0) return null

        val ex = LayoutCalculator.calculatePosition(element.x, skinWidth, LayoutCalculator.calculateSize(element.width, skinWidth))
        val ey = LayoutCalculator.calculatePosition(element.y, skinHeight, LayoutCalculator.calculateSize(element.height, skinHeight))
        val ew = LayoutCalculator.calculateSize(element.width, skinWidth).coerceAtLeast(1)
        val eh = LayoutCalculator.calculateSize(element.height, skinHeight).coerceAtLeast(1)

        // Worked example: with skinWidth 360 and a 720 px bitmap, an element at x 36 and width 72
        // gives x0 = 72 and x1 = 216.
        val x0 = (ex.toFloat() / skinWidth * bw).toInt().coerceIn(0, bw - 1)
        val y0 = (ey.toFloat() / skinHeight * bh).toInt().coerceIn(0, bh - 1)
        // The lower bound of x0 + 1, with y1 likewise bounded by y0 + 1, keeps the sampled range
        // at least one pixel wide even for slivers at the bitmap edge.
        val x1 = ((ex + ew).toFloat() / skinWidth * bw).toInt().coerceIn(x0 + 1, bw)
        val y1 = ((ey + eh).toFloat() / skinHeight * bh).toInt().coerceIn(y0 + 1, bh)

        // The step samples roughly ten points along the shorter side. A 144×40 px box gives step
        // 4, which is 36 × 10 = 360 samples instead of 5760.
        val step = maxOf(1, minOf(x1 - x0, y1 - y0) / 10)
        var r = 0f; var g = 0f; var b = 0f; var count = 0
        for (px in x0 until x1 step step) {
            for (py in y0 until y1 step step) {
                val pixel = pixelMap[px, py]
                r += pixel.red
                g += pixel.green
                b += pixel.blue
                count++
            }
        }
        if (count == 0) return null
        return Color(r / count, g / count, b / count)
    }

    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?
    ) {
        // A textFormat takes precedence over dataBinding. An unknown or missing binding renders as
        // an empty string rather than failing.
        val text: String = element.textFormat?.let { resolveTextFormat(it, playbackState) }
            ?: when (element.dataBinding) {
                "book.title" -> playbackState.bookTitle
                "book.author" -> playbackState.bookAuthor
                "chapter.title" -> playbackState.chapterTitle
                // Simple timestamp text bindings
                "playback.currentTime" -> playbackState.currentTime
                "playback.totalTime" -> if (playbackState.showTimeRemaining) {
                    "-" + playbackState.timeRemaining
                } else {
                    playbackState.totalTime
                }
                "playback.timeRemaining" -> playbackState.timeRemaining

                // Chapter time bindings used by skins
                "chapter.currentTime" -> when (playbackState.chapterTimeMode) {
                    // chapterTimeMode 1 shows a negative remaining time. Mode 2 shows
                    // "current/total", and any other value shows the plain current time.
                    1 -> "-" + playbackState.chapterTimeRemaining
                    2 -> playbackState.chapterCurrentTime + "/" + playbackState.chapterTotalTime
                    else -> playbackState.chapterCurrentTime
                }
                "chapter.totalTime" -> if (playbackState.chapterTimeMode == 1 || playbackState.showTimeRemaining) {
                    "-" + playbackState.chapterTimeRemaining
                } else {
                    playbackState.chapterTotalTime
                }
                "chapter.timeRemaining" -> playbackState.chapterTimeRemaining

                // Sleep timer bindings
                "sleepTimer.remainingTime" -> playbackState.sleepTimeRemaining
                "sleepTimer.remainingTimeHuman" -> playbackState.sleepTimeRemainingHuman

                "playback.speed" -> playbackState.speed
                "playback.progressPercent" -> ((playbackState.position.coerceIn(0f, 1f)) * 100).roundToInt().toString() + "%"
                "playback.percentage" -> ((playbackState.position.coerceIn(0f, 1f)) * 100).roundToInt().toString() + "%"
                else -> ""
            }

        // The colour is looked up through the element's themeable "color" key. Black is the
        // default when the element has no such key or the theme has no match.
        val rawColor: Color = element.themeable?.get("color")?.let { getThemeColor(it, theme) } ?: Color.Black
        val explicitBackground: Color? = resolveBackgroundColor(element, theme)
        val backgroundShape: RoundedCornerShape? = element.backgroundCornerRadius?.let { RoundedCornerShape(it.dp) }

        // The settings are collected as state, so changing a font override recomposes this text
        // with the new family.
        val settingsManager: SettingsManager = koinInject()
        val settings by settingsManager.settings.collectAsState()
        val skinManager: SkinManager = koinInject()
        val skinStorage: SkinStorage = koinInject()
        val zipUtils: ZipUtils = koinInject()
        val installedSkins by skinManager.installedSkins.collectAsState(initial = emptyList())
        val httpClient: HttpClient = koinInject()

        // Only the first installed skin flagged active is consulted. Its typography applies only
        // when the constructor's appTypographyFont is null.
        val skin = installedSkins.find { it.isActive }
        val activeSkinAppTypography = skin?.manifest?.appTypography?.fontFamily
        val resolvedAppTypographyFont = appTypographyFont ?: activeSkinAppTypography
        // isTitle tells resolveEffectiveFontFamily whether this element counts as a title, and
        // both the title and app font overrides are passed alongside it.
        val isTitle = isTitleElement(element.id, element.dataBinding, element.textFormat)
        val effectiveFontFamily = resolveEffectiveFontFamily(
            isTitle = isTitle,
            elementFontFamily = element.fontFamily,
            titleFontOverride = settings.titleFontOverride,
            appFontOverride = settings.appFontOverride,
            appTypographyFont = resolvedAppTypographyFont
        )
        val fontWeight = FontWeightMapping.getFontWeight(element.fontWeight)
        val fontFamily: FontFamily = rememberSkinFontFamily(
            fontFamily = effectiveFontFamily,
            fonts = fonts,
            skinInstallPath = skinInstallPath,
            httpClient = httpClient,
            skinManager = skinManager,
            skinStorage = skinStorage,
            zipUtils = zipUtils
        )

        // Prefer the legacy element.action when present, fall back to element.gestures.tap
        val tapAction = element.action ?: element.gestures?.tap

        // A bounded width is set first because basicMarquee needs one to measure its scroll.
        var modifier: Modifier = Modifier
            .fillMaxWidth()

        // Apply a clickable act if tapAction exists
        if (tapAction != null) {
            modifier = modifier.clickable { onAction(tapAction) }
        }

        // Scrolling -> basicMarquee. This requires a bounded width (we have fillMaxWidth()).
        val scrolling = element.scrolling
        if (scrolling != null && scrolling.enabled) {
            // Int.MAX_VALUE iterations keeps the marquee scrolling indefinitely. The skin speed is
            // used directly as the dp-per-second velocity.
            modifier = modifier.basicMarquee(iterations = Int.MAX_VALUE, velocity = scrolling.speed.dp)
        }

        // fillMaxSize makes the box take the element's full slot, and the background modifier is
        // added last so it covers that whole area.
        modifier = modifier
            .fillMaxSize()
            .then(createElementBackgroundModifier(explicitBackground, backgroundShape, element.backgroundFade, element.backgroundFadeAmount))

        // Resolve the effective background for contrast calculation: explicit > parent > cached sample
        val effectiveBg: Color? = explicitBackground
            ?: parentBackground
            ?: if (backgroundBitmap != null) {
                elementBgColorCache.getOrPut(element.id) {
                    sampleBackgroundUnderElement(element) ?: Color.White
                }
            } else {
                null
            }

        // Worked example: white text (luminance 1.0) on a sampled background of luminance 0.8
        // differs by only 0.2, so ensureReadable returns black.
        val textColor = if (effectiveBg != null) ensureReadable(rawColor, effectiveBg) else rawColor

        // Unknown or missing alignment values fall back to start alignment.
        val textAlign = when (element.textAlign) {
            "left" -> TextAlign.Start
            "center" -> TextAlign.Center
            "right" -> TextAlign.End
            else -> TextAlign.Start
        }

        // The box alignment follows the same textAlign string so the line's placement matches its
        // in-line alignment. Vertical placement is centred in every case.
        val contentAlignment = when (element.textAlign) {
            "center" -> Alignment.Center
            "right" -> Alignment.CenterEnd
            else -> Alignment.CenterStart
        }

        // The font size defaults to 14 and scales with the vertical factor: 14 at scaleY 1.5 gives
        // 21, which is then multiplied by skinTextPlatformScale.
        val fontSize = ((element.fontSize ?: 14).toFloat() * scaleY * skinTextPlatformScale).sp

        // softWrap is false and overflow is Visible, so long text neither wraps nor ellipsizes and
        // instead runs past the bounds unless the marquee scrolls it. maxLines defaults to a
        // single line.
        Box(modifier = modifier, contentAlignment = contentAlignment) {
            SkinTextWithEffects(
                text = text,
                tint = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                textAlign = textAlign,
                element = element,
                scaleX = scaleX,
                scaleY = scaleY,
                modifier = Modifier.fillMaxWidth(),
                fontFamily = fontFamily,
                maxLines = element.maxLines ?: 1,
                overflow = TextOverflow.Visible,
                softWrap = false,
                style = noPaddingTextStyle.copy(
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.None
                    )
                )
            )
        }
    }
}

/**
 * Fills a skin text format's placeholders from the playback state: {bookTitle}/{title},
 * {author}, {chapterTitle}/{chapter}, {currentTime}, {totalTime}, {timeRemaining}, {speed}.
 */
private fun resolveTextFormat(format: String, playbackState: PlaybackState): String =
    format
        .replace("{bookTitle}", playbackState.bookTitle)
        .replace("{title}", playbackState.bookTitle)
        .replace("{author}", playbackState.bookAuthor)
        .replace("{chapterTitle}", playbackState.chapterTitle)
        .replace("{chapter}", playbackState.chapterTitle)
        .replace("{currentTime}", playbackState.currentTime)
        .replace("{totalTime}", playbackState.totalTime)
        .replace("{timeRemaining}", playbackState.timeRemaining)
        .replace("{speed}", playbackState.speed)

/** [color] when it stands out from [background] (luminance gap of at least 0.3), else black or white. */
private fun ensureReadable(color: Color, background: Color): Color {
    // Relative luminance ranges from 0 to 1, so 0.3 is the minimum gap at which the requested
    // colour is kept.
    if (abs(color.luminance() - background.luminance()) >= 0.3f) return color
    // Backgrounds brighter than mid-grey get black text and darker ones get white. For example, a
    // background of luminance 0.2 gives white.
    return if (background.luminance() > 0.5f) Color.Black else Color.White
}
