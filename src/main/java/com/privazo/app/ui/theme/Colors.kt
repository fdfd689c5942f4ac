/*
 * Re-exports the theme's colour values under lower-case names, so UI code can use either spelling.
 */
package com.privazo.app.ui.theme

// —— 界面用的小写色名（同 Theme.kt 的色值）——
val brandBlue = BrandBlue
val gold = Gold
val dangerRed = DangerRed
val textHint = TextHint
val planetBg = PlanetBg
val planetBgDeep = PlanetBgDeep
val planetCard = PlanetCard
val planetTextSub = PlanetTextSub
