package com.privazo.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tab: route is its navigation destination; label and icon are shown.
 */
internal data class TabItem(val route: String, val label: String, val icon: ImageVector)
