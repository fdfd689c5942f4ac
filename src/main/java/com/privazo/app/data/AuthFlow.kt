package com.privazo.app.data

/**
 * 登录/注册流程：短信验证码、图形验证码开关、注册登录、子账号、密码登录、切换账号。
 * 请求经 [Api.run] 执行，结果通过 ui 回调返回；失败时把错误信息交给 done。
 */
object AuthFlow {
    /** 国家列表 ISO region → +区号 */
    val countries: List<Pair<String, String>> =
        listOf("CN" to "+86", "HK" to "+852", "MO" to "+853", "TW" to "+886", "US" to "+1",
            "JP" to "+81", "KR" to "+82", "SG" to "+65", "MY" to "+60", "TH" to "+66", "GB" to "+44", "AU" to "+61")

    /** 后端是否启用了图形验证码，由 [queryCaptcha] 更新 */
    var captchaReady: Boolean = false
        /**
         * The private setter means only queryCaptcha changes this; it stays false until a query
         * reports the flag enabled.
         */
        private set

    /** 发送验证码：login/reg。done(err, mock) — mock=true 表示走了模拟通道 */
    fun sendSms(phone: String, scene: String, done: (String?, Boolean) -> Unit) {
        // The first block runs the request and hands the callback to ui; the second receives the
        // error message, and failure always reports mock as false.
        Api.run({ ui ->
            val mock = ApiService.sendSms(phone, scene).bool("mock") ?: false
            // A reply without a "mock" boolean is treated as the real channel.
            ui { done(null, mock) }
        }) { done(it, false) }
    }

    /** 查询后端是否启用图形验证码，结果存入 [captchaReady] */
    fun queryCaptcha() {
        // The error handler is empty and there is no callback, so a failed query leaves
        // captchaReady at its previous value and callers must read the flag afterwards.
        Api.run({ _ ->
            val d = ApiService.captchaInit()
            // A missing "enabled" field counts as disabled.
            captchaReady = d.bool("enabled") ?: false
        }) { }
    }

    /** 注册登录：成功回调 LoginResult */
    fun registerLogin(phone: String, code: String, done: (ApiService.LoginResult?, String?) -> Unit) {
        // On success done gets (result, null); on failure it gets (null, message), so exactly one
        // argument is set. None of the login methods saves the session themselves; callers pass a
        // successful result to apply.
        Api.run({ ui ->
            val r = ApiService.registerLogin(phone, code)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    /** 创建子账号 → 拿到正式 token */
    fun createSubAccount(selectToken: String, password: String, payPassword: String?,
                         done: (ApiService.LoginResult?, String?) -> Unit) {
        // payPassword may be null and is passed through unchanged.
        Api.run({ ui ->
            val r = ApiService.createSubAccount(selectToken, password, payPassword)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    /** 选择已有子账号 → 拿正式 token */
    fun selectAccount(selectToken: String, userId: Long, done: (ApiService.LoginResult?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.selectAccount(selectToken, userId)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    /** 密码登录：userId 可选，用于指定手机号下的账号 */
    fun passwordLogin(phone: String, password: String, userId: Long?,
                      done: (ApiService.LoginResult?, String?) -> Unit) {
        // A null userId is forwarded as is, leaving the choice of account to the server.
        Api.run({ ui ->
            val r = ApiService.passwordLogin(phone, password, userId)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    /** 设置/重置密码 */
    fun setPassword(pwd: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.setPassword(pwd)
            // done(null) signals success; no result data is returned.
            ui { done(null) }
        }) { done(it) }
    }

    /** 把登录结果保存为当前会话 */
    fun apply(r: ApiService.LoginResult, loginPhone: String) {
        // Runs directly without Api.run, so it has no callback and no error path; loginPhone is
        // stored alongside the tokens.
        Api.saveSession(r.accessToken, r.refreshToken, r.userId, loginPhone)
    }

    /** 切换到指定账号 */
    fun switchAccount(userId: Long, password: String, done: (ApiService.LoginResult?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.switchAccount(userId, password)
            // The new tokens are not saved here; the caller must pass the result to apply.
            ui { done(r, null) }
        }) { done(null, it) }
    }
}
