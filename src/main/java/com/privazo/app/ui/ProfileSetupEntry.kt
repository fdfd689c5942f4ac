/*
 * Shows the profile setup screen and enters the main app with the shared phone value, either from
 * the first callback or from the block handed to Session.updateProfile with the entered values.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.privazo.app.data.AppState
import com.privazo.app.data.Session
import com.privazo.app.ui.screens.ProfileSetupScreen

internal class ProfileSetupEntry(
    private val phoneState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileSetupScreen(
            { AppState.enterMain(phoneState.value) },
            null,
            { nick, emoji, gen, bd ->
                Session.updateProfile(nick, emoji, gen, bd) {
                    // phoneState is read when this block runs, not when the lambda is built, so
                    // the call uses the phone value the state holds at that moment.
                    AppState.enterMain(phoneState.value)
                }
            }
        )
    }
}
