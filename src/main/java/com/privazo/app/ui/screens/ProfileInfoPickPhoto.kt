/*
 * Uploads the picked image bytes as the avatar, saves the profile, then hands the new URL and a
 * toast to the caller-supplied d block.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.Account
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session
import com.privazo.app.ui.components.showToast

// 选择照片 → 上传头像
suspend fun profileInfoPickPhoto(
    bytes: ByteArray,
    account: Account,
    nickname: MutableState<String>,
    emoji: MutableState<String>,
    context: Context,
    avatarUrl: MutableState<String>,
    d: suspend (() -> Unit) -> Unit,
) {
    val url = ApiService.avatar(bytes)
    // A null URL aborts with ApiException code 0 before any profile save, so no screen state
    // changes.
    if (url == null) {
        throw Api.ApiException(0, "头像上传失败")
    } else {
        // Resends the trimmed nickname, emoji and the account's gender and birthday; the avatar
        // URL is not passed here.
        Session.updateProfile(nickname.value.trim(), emoji.value, account.gender, account.birthday)
        // The avatar state and toast change only after updateProfile returns.
        d { avatarUrl.value = url; showToast(context, "头像已更新") }
    }
}
