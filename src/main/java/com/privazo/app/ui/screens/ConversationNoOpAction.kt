/*
 * Empty suspending function, and calling it does nothing and returns at once.
 */
package com.privazo.app.ui.screens

internal suspend fun conversationNoOpAction() {}
