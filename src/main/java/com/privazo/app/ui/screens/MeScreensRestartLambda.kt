package com.privazo.app.ui.screens

import androidx.compose.runtime.Composer

/**
 * Keeps the ten actions and both flag words so the same call can be repeated. Only the composer
 * and the changed value come from each invocation.
 */
class MeScreensRestartLambda(private val action0: () -> Unit, private val action1: () -> Unit, private val action2: () -> Unit, private val action3: () -> Unit, private val action4: () -> Unit, private val action5: () -> Unit, private val action6: () -> Unit, private val action7: () -> Unit, private val action8: () -> Unit, private val action9: () -> Unit, private val changedFlags: Int, private val defaultFlags: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = restartMeScreen(action0, action1, action2, action3, action4, action5, action6, action7, action8, action9, changedFlags, defaultFlags, composer, changed)
}
