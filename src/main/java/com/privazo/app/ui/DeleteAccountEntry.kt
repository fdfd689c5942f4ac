/*
 * Navigation entry for account deletion: it shows the delete screen and, once that screen reports
 * deletion, sends the app back to the auth flow through AppState.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.privazo.app.data.AppState
import com.privazo.app.ui.screens.DeleteAccountScreen

@Composable
internal fun DeleteAccountEntry(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DeleteAccountScreen(onDeleted = { AppState.backToAuth() })
}
