/*
 * Builds the app's Material 3 type scale from bundled Poppins font resources. poppinsFontFamily
 * maps each Poppins file to a weight, plus one italic face. LibrarianTypography uses that family
 * unless the caller passes another, then fills all fifteen Typography slots (display, headline,
 * title, label and body, three sizes each) with TextStyles whose sizes go through scaledSp. Both
 * functions are composable because the resource Font loader runs in composition, so they can only
 * be called from composable code.
 */
package com.draroren.librarian.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import jalsatia.composeapp.generated.resources.Res
import jalsatia.composeapp.generated.resources.poppins_black
import jalsatia.composeapp.generated.resources.poppins_bold
import jalsatia.composeapp.generated.resources.poppins_extra_bold
import jalsatia.composeapp.generated.resources.poppins_italic
import jalsatia.composeapp.generated.resources.poppins_light
import jalsatia.composeapp.generated.resources.poppins_medium
import jalsatia.composeapp.generated.resources.poppins_regular
import jalsatia.composeapp.generated.resources.poppins_thin
import org.jetbrains.compose.resources.Font

/**
 * Each resource is registered under the weight it should answer to, so a TextStyle chooses a face
 * by FontWeight alone. There is no SemiBold entry, so the SemiBold styles below are drawn with
 * whichever face the platform's weight matching picks. The only italic face is at Normal weight.
 */
@Composable
fun poppinsFontFamily() = FontFamily(
    Font(Res.font.poppins_thin, FontWeight.Thin),
    Font(Res.font.poppins_light, FontWeight.Light),
    Font(Res.font.poppins_regular, FontWeight.Normal),
    Font(Res.font.poppins_medium, FontWeight.Medium),
    Font(Res.font.poppins_bold, FontWeight.Bold),
    Font(Res.font.poppins_extra_bold, FontWeight.ExtraBold),
    Font(Res.font.poppins_black, FontWeight.Black),
    Font(Res.font.poppins_italic, FontWeight.Normal, FontStyle.Italic)
)

/**
 * Passing a fontFamily replaces Poppins in every slot. Sizes, weights and spacing stay the same,
 * and scaleFactor changes only the values built through scaledSp. Nothing is remembered, so each
 * call builds a new Typography object.
 */
@Composable
fun LibrarianTypography(scaleFactor: Float = 1.0f, fontFamily: FontFamily? = null): Typography {
    // Sizes are scaled by scaleFactor through the ScaledSpScope extensions
    return with(ScaledSpScope(scaleFactor)) {
        // The elvis keeps the resource fonts from loading when the caller supplies a family. The
        // composable call is allowed inside this block because with is inline.
        val baseFontFamily = fontFamily ?: poppinsFontFamily()

        // Line height exceeds font size in almost every slot to give leading, for example
        // bodyLarge at 16 with 24 (a ratio of 1.5) and displayLarge at 64 with 72. headlineSmall
        // is 24 with 24, so multi-line text in it sits tight. headlineMedium and titleLarge share
        // 24/32 and differ only in weight. Negative spacings are parenthesised so that scaledSp
        // receives the negative number itself, rather than the minus being applied to its result.
        Typography(
            displayLarge = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 64.scaledSp,
                lineHeight = 72.scaledSp,
                letterSpacing = (-0.5).scaledSp
            ),
            displayMedium = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 52.scaledSp,
                lineHeight = 60.scaledSp,
                letterSpacing = (-0.25).scaledSp
            ),
            displaySmall = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 40.scaledSp,
                lineHeight = 48.scaledSp,
                letterSpacing = 0.scaledSp
            ),
            headlineLarge = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 36.scaledSp,
                lineHeight = 44.scaledSp,
                letterSpacing = (-0.25).scaledSp
            ),
            headlineMedium = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 24.scaledSp,
                lineHeight = 32.scaledSp,
                letterSpacing = 0.scaledSp
            ),
            headlineSmall = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 24.scaledSp,
                lineHeight = 24.scaledSp,
                letterSpacing = 0.scaledSp
            ),
            titleLarge = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 24.scaledSp,
                lineHeight = 32.scaledSp,
                letterSpacing = 0.scaledSp
            ),
            titleMedium = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 18.scaledSp,
                lineHeight = 26.scaledSp,
                letterSpacing = 0.1.scaledSp
            ),
            titleSmall = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 16.scaledSp,
                lineHeight = 22.scaledSp,
                letterSpacing = 0.1.scaledSp
            ),
            labelLarge = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 14.scaledSp,
                lineHeight = 20.scaledSp,
                letterSpacing = 0.1.scaledSp
            ),
            labelMedium = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 12.scaledSp,
                lineHeight = 16.scaledSp,
                letterSpacing = 0.5.scaledSp
            ),
            labelSmall = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 11.scaledSp,
                lineHeight = 16.scaledSp,
                letterSpacing = 0.5.scaledSp
            ),
            bodyLarge = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 16.scaledSp,
                lineHeight = 24.scaledSp,
                letterSpacing = 0.5.scaledSp
            ),
            bodyMedium = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 14.scaledSp,
                lineHeight = 20.scaledSp,
                letterSpacing = 0.25.scaledSp
            ),
            bodySmall = TextStyle(
                fontFamily = baseFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 12.scaledSp,
                lineHeight = 16.scaledSp,
                letterSpacing = 0.4.scaledSp
            )
        )
    }
}
