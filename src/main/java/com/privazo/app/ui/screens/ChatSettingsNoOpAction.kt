/*
 * Empty suspending function that chatSettingsReportAction passes as its follow-up action.
 */
package com.privazo.app.ui.screens

internal suspend fun chatSettingsNoOpAction() {}
