/*
 * Empty suspending function that resetChatBackground passes as its follow-up action.
 */
package com.privazo.app.ui.screens

internal suspend fun chatSettingsInnerNoOpAction() {}
