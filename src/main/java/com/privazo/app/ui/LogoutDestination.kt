/*
 * Hosts the logout screen and supplies its confirm action, which clears the current account's
 * stored data, ends the session and socket, then updates account and app state if no token
 * remains.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.AppState
import com.privazo.app.data.Session
import com.privazo.app.data.Store
import com.privazo.app.data.WsClient
import com.privazo.app.ui.screens.LogoutScreen

internal class LogoutDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Unkeyed, so one lambda lives as long as this composition; it never touches
        // navController.
        val onLogout = remember {
            {
                val id = AccountStore.currentId
                // The id is read before Session.logout runs; an id of 0 skips clearing.
                if (id != 0L) Store.clearAccount(id)
                Session.logout()
                WsClient.disconnect()
                // These steps run only if Api.token is null after the calls above; otherwise the
                // action ends after disconnecting.
                if (Api.token == null) {
                    AccountStore.logout()
                    AppState.refreshForAccount()
                    AppState.backToAuth()
                }
            }
        }
        LogoutScreen(onBack, onLogout)
    }
}
