/*
 * Shows the account picker for the phone and accounts held by the Select auth step. Picking an
 * account asks AuthFlow to select it with that step's token, then shows an error toast or passes
 * the result to goMain. A separate action opens the newAccount route.
 */
package com.privazo.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.AuthFlow
import com.privazo.app.data.BoundAccount
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.screens.AccountPickerScreen

/** 选择要登录的账号；当前步骤不是选择账号时返回上一页 */
internal class AuthNavSelectAccount(private val navController: NavHostController, private val context: Context, private val step: MutableState<AuthStep>, private val phone: MutableState<String>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Any other step draws nothing and pops this entry once from an effect, rather than on
        // every recomposition.
        val s = step.value as? AuthStep.Select ?: run { LaunchedEffect(Unit) { navController.popBackStack() }; return }
        val phoneNumber = s.phone
        val accounts = s.accounts
        // Keyed on s, so a new Select step rebuilds the callback with its own token.
        val select = remember(s, context, navController) {
            { a: BoundAccount ->
                AuthFlow.selectAccount(s.token, a.id) { r, err ->
                    when { err != null -> showToast(context, err); r != null -> goMain(navController, phone, r, false) }
                }
            }
        }
        val onNewAccount = remember(navController) { { navController.navigate("newAccount") } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AccountPickerScreen(phoneNumber, accounts, select, onNewAccount, onBack)
    }
}
