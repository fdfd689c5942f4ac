/*
 * Builds the app's Material 3 theme from a light color scheme and a typography table, and exposes
 * the raw palette as top-level Color constants that screens can use directly. PrivaZoTheme wraps
 * content in MaterialTheme with LightColors, whose entries reference the constants declared above
 * it. Top-level properties in a file initialize in declaration order, so that order matters.
 */
package com.privazo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 应用主题：浅色配色 + 自定义字号 */
@Composable
fun PrivaZoTheme(content: @Composable () -> Unit) {
    // Only the listed styles are overridden, and the rest keep Typography defaults. labelLarge
    // sets no color, so it takes its color from the surrounding content.
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(
            headlineLarge = TextStyle(color = TextPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold),
            headlineMedium = TextStyle(color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            titleLarge = TextStyle(color = TextPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
            titleMedium = TextStyle(color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium),
            bodyLarge = TextStyle(color = TextPrimary, fontSize = 16.sp),
            bodyMedium = TextStyle(color = TextPrimary, fontSize = 14.sp),
            bodySmall = TextStyle(color = TextSecondary, fontSize = 12.sp),
            labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        ),
        content = content,
    )
}

// —— 色彩 ——
val BrandBlue = Color(0xFFFF6B2C)
val BrandBlueDeep = Color(0xFFE85518)
val Gold = Color(0xFFFFD166)
val BgLight = Color(0xFFF5F5F5)
val BgCard = Color(0xFFFFFFFF)
val CardGray = Color(0xFFF5F5F5)
val DividerColor = Color(0xFFEFEFEF)
val TextPrimary = Color(0xFF111111)
val TextSecondary = Color(0xFF888888)
val TextHint = Color(0xFFB5B5B5)
/**
 * The dark Planet colors are not part of LightColors, so they reach only code that references them
 * directly.
 */
val PlanetBg = Color(0xFF0E1330)
val PlanetBgDeep = Color(0xFF141A3C)
val PlanetCard = Color(0xFF1A2142)
val PlanetTextSub = Color(0xFF9AA3C0)
val OnlineGreen = Color(0xFF3CC17E)
val DangerRed = Color(0xFFFF3B30)
/**
 * The auth gradient stops go from Start through Mid to End, and none of them feed the color
 * scheme.
 */
val AuthGradientStart = Color(0xFFFF5B2E)
val AuthGradientMid = Color(0xFFFF4A2E)
val AuthGradientEnd = Color(0xFFFF3D3D)

// 需在上方色值之后声明，保证初始化时色值已就绪
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFEDE5),
    onPrimaryContainer = BrandBlueDeep,
    background = BgLight,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = CardGray,
    onSurfaceVariant = TextSecondary,
    error = DangerRed,
    outline = DividerColor,
)
