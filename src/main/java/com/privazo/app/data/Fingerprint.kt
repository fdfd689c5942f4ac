package com.privazo.app.data

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** 指纹登录：指纹验证通过后把手机号与密码存进加密存储。 */
object Fingerprint {
    private const val PHONE = "fingerprint.phone"
    private const val PWD = "fingerprint.pwd"

    /** 设备有可用的强生物识别（已录入指纹）。 */
    fun available(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** 当前登录手机号已开启指纹登录，且设备仍可验证。 */
    fun enabled(context: Context): Boolean =
        Api.getSecure(PHONE).let { it != null && it == Api.loginPhone } && !Api.getSecure(PWD).isNullOrEmpty() && available(context)

    /** 弹出指纹验证；通过后保存凭据，done(null)；失败或取消 done(错误信息)。 */
    fun enable(act: FragmentActivity, phone: String, pwd: String, done: (String?) -> Unit) {
        if (!available(act)) { done("设备不支持指纹或尚未录入指纹"); return }
        prompt(act, "开启指纹登录", { Api.putSecure(PHONE, phone); Api.putSecure(PWD, pwd); done(null) }, done)
    }

    /** 弹出指纹验证；通过后交出保存的手机号与密码 login(phone, pwd)，失败或取消 fail(错误信息)。 */
    fun login(act: FragmentActivity, login: (String, String) -> Unit, fail: (String) -> Unit) =
        prompt(act, "指纹登录", { login(Api.getSecure(PHONE).orEmpty(), Api.getSecure(PWD).orEmpty()) }, fail)

    private fun prompt(act: FragmentActivity, subtitle: String, ok: () -> Unit, fail: (String) -> Unit) {
        val prompt = BiometricPrompt(act, ContextCompat.getMainExecutor(act), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { ok() }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { fail(errString.toString()) }
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("验证指纹").setSubtitle(subtitle)
            .setNegativeButtonText("取消").setAllowedAuthenticators(BIOMETRIC_STRONG).build())
    }

    fun disable() { Api.putSecure(PHONE, null); Api.putSecure(PWD, null) }
}
