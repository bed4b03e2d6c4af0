package com.ralnotro.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralnotro.app.R

// "Ember Field" palette: a warm near-black field, an ember (orange-red) accent, and a cream ink.
val Bg = Color(0xFF13100D)            // page background
val BgBar = Color(0xFF191511)         // header / tab bar
val Surface = Color(0xFF1F1A15)       // cards
val Surface2 = Color(0xFF29221C)      // elevated surfaces / inputs
val Line = Color(0xFF2E2721)          // hairline borders
val Line2 = Color(0xFF42382F)         // stronger border
val Ink = Color(0xFFF4EDE3)           // cream text
val Ink2 = Color(0xFFCDC1B1)          // muted copy
val Ink3 = Color(0xFFA39684)          // faint / captions
val Ink4 = Color(0xFF7A6E60)          // faintest text
val Accent = Color(0xFFF0602F)        // ember accent
val AccentHi = Color(0xFFFF7849)      // brighter ember
/**
 * An alpha byte of 0x24 is 36/255, about 14% opacity. GoldSoft (0x1F) is about 12% and GoodSoft
 * (0x21) about 13%.
 */
val AccentSoft = Color(0x24F0602F)    // translucent accent fill
val Gold = Color(0xFFF3B443)          // gold
val GoldSoft = Color(0x1FF3B443)      // translucent gold fill
val Good = Color(0xFF4CC38A)          // success green
val GoodSoft = Color(0x214CC38A)      // translucent success fill
val Bad = Color(0xFFF06A5A)           // error red
// Aliases of the palette under alternative names.
val Bg2 = Surface
/**
 * Top-level initializers run in declaration order, so each alias stays below the colour it copies.
 * Panel resolves through Bg2 to Surface.
 */
val Panel = Bg2
val Panel2 = Surface2
val Stroke = Line
val Stroke2 = Line2
val Cream = Ink
val Dim = Ink2
val Faint = Ink3
val Amber = Gold
val AccentLo: Color = Accent
/**
 * Both stops are AccentLo, so this brush paints a flat accent colour. It lets a solid fill go
 * wherever a Brush is required.
 */
val AccentGradient = Brush.verticalGradient(colors = listOf(AccentLo, AccentLo))
/**
 * These stops are literal values: the first equals Gold, so editing the palette won't change this
 * gradient.
 */
val LogoGradient = Brush.radialGradient(colors = listOf(Color(0xFFF3B443), Color(0xFFE8623A)))

// Bundled typography: Hanken Grotesk for UI text, Erode (medium and semibold) for display headings.
// Font files live in res/font.
val Sans = FontFamily(
    Font(R.font.hanken_grotesk_400, FontWeight.Normal),
    Font(R.font.hanken_grotesk_500, FontWeight.Medium),
    Font(R.font.hanken_grotesk_600, FontWeight.SemiBold),
    Font(R.font.hanken_grotesk_700, FontWeight.Bold),
)
/**
 * Only Medium and SemiBold are bundled, so any other weight requested resolves to one of these
 * two.
 */
val Display = FontFamily(
    Font(R.font.erode_500, FontWeight.Medium),
    Font(R.font.erode_600, FontWeight.SemiBold),
)

/**
 * Colour roles not listed keep the Material dark defaults.
 */
val SnapDark = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Gold,
    onSecondary = Color.Black,
    tertiary = Good,
    background = Bg,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    surfaceVariant = Surface2,
    onSurfaceVariant = Ink2,
    error = Bad,
    onError = Color.White,
    outline = Line2,
    outlineVariant = Line,
)

// Headlines and the large title render in Erode; the rest use Hanken Grotesk.
val SnapTypography = Typography(
    headlineLarge = TextStyle(fontSize = 29.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display, lineHeight = 33.sp),
    headlineMedium = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display, lineHeight = 27.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sans),
    bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = Sans, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = Sans, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sans),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Sans),
    labelSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Sans),
)

@Composable
fun RalnoTroTheme(content: @Composable () -> Unit) {
    // No shapes are passed, so Material's default shapes apply.
    MaterialTheme(colorScheme = SnapDark, typography = SnapTypography, content = content)
}
