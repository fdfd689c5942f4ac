// Stand-in for the app's server (NOT the real backend): demo seed data and a tiny PNG encoder.
package com.privazo.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal val DEMO_ACCOUNTS = listOf(
    "星河   phone 13800000001  password abc12345  (friend of 晨风; single chat with 1 unread message)",
    "晨风   phone 13800000002  password abc12345  (friend of 星河)",
    "北辰   phone 13800000003  password abc12345  (same phone as 南溪 -> account picker)",
    "南溪   phone 13800000003  password xyz12345",
    "云朵   phone 13800000004  password abc12345  (not a friend of 星河; friend verification on)",
    "Luna   phone 13800000005  password abc12345  (friend verification off: requests are accepted at once)",
    "SMS login: POST /auth/sms/send, the code is printed as 'SMS code for <phone> (<scene>): <code>'",
)

/** RGB PNG (colour type 2, 8 bit) from a pixel function; no java.awt. */
internal fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) {
        raw.write(0)
        for (x in 0 until w) { val c = rgb(x, y); raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255) }
    }
    val z = ByteArrayOutputStream().also { bo -> DeflaterOutputStream(bo).use { it.write(raw.toByteArray()) } }
    val out = ByteArrayOutputStream()
    val d = DataOutputStream(out)
    d.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    fun chunk(type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.US_ASCII)
        d.writeInt(data.size); d.write(t); d.write(data)
        d.writeInt(CRC32().apply { update(t); update(data) }.value.toInt())
    }
    val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", ihdr.toByteArray()); chunk("IDAT", z.toByteArray()); chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A night sky: vertical gradient with scattered stars. */
private fun skyPng(): ByteArray = png(160, 100) { x, y ->
    val star = ((x * 73856093) xor (y * 19349663)).let { (it ushr 3) % 211 == 0 }
    if (star) 0xFFFFF0 else {
        val t = y / 99.0
        val r = (12 + 60 * t).toInt(); val g = (18 + 20 * t).toInt(); val b = (70 + 40 * t).toInt()
        (r shl 16) or (g shl 8) or b
    }
}

internal fun seed(h: Hub) {
    val t0 = now()
    val day = 86_400_000L
    val sup = User(10000, "10000000", "星球小助手", "").apply {
        emoji = "🤖"; system = true; signature = "官方客服，随时为你服务"; registerTime = t0 - 400 * day
    }
    h.users[sup.id] = sup
    h.supportId = sup.id

    fun mk(phone: String, nick: String, pwd: String, star: String, emoji: String, sig: String, age: Int) =
        h.createUser(phone, nick, pwd, starNo = star).apply { this.emoji = emoji; signature = sig; registerTime = t0 - age * day }
    val a = mk("13800000001", "星河", "abc12345", "20240001", "🌌", "仰望星空，脚踏实地", 120).apply { gender = 1; birthday = "1998-05-20"; patText = "的小脑袋" }
    val b = mk("13800000002", "晨风", "abc12345", "20240002", "🍃", "早起的风最温柔", 100).apply { gender = 2 }
    mk("13800000003", "北辰", "abc12345", "20240003", "⭐", "北辰不移", 90)
    mk("13800000003", "南溪", "xyz12345", "20240004", "🌊", "溪水长流", 30)
    val c = mk("13800000004", "云朵", "abc12345", "20240005", "☁️", "飘呀飘", 60)
    val d = mk("13800000005", "Luna", "abc12345", "20240006", "🌙", "Hello from the moon", 10).apply { friendVerify = false }
    h.addBeans(a, 50, "RECHARGE", "充值50星豆")

    h.makeFriends(a.id, b.id)
    val conv = h.singleConv(a.id, b.id, true)!!
    h.append(conv, b.id, 1, "你好呀，我是晨风 👋", at = t0 - 3_600_000)
    h.append(conv, a.id, 1, "你好！欢迎来到星球～", at = t0 - 3_500_000)
    h.append(conv, b.id, 1, "周末一起去天文台看星星吧？", at = t0 - 600_000)

    val img = Media("seedsky0000000001", skyPng(), "image/png").also { h.media[it.id] = it }
    fun post(title: String, content: String, hot: Boolean, ago: Long, media: List<String> = emptyList()) =
        Post(h.nid("post"), title, content, hot, sup.id, t0 - ago, media).also { h.posts[it.id] = it }
    post("社区公约更新公告", "为了营造友善的交流环境，星球社区公约已更新，请大家文明发言、互相尊重。", false, 5 * day)
    post("星球小助手使用指南", "在「万象星球」点击「星球小助手」即可随时联系客服，常见问题也可以在这里找到答案。", false, 3 * day)
    val meteor = post("今晚英仙座流星雨极大", "今晚 22 点后英仙座流星雨迎来极大，每小时可见流星可达 60 颗，记得找个远离灯光的地方哦！", false, 2 * day,
        listOf("/media/${img.id}.png"))
    val hot = post("星球 1.0.5 版本上线啦", "新版本优化了消息收发稳定性，新增群公告与扫码进群，快来更新体验吧！", true, day / 2)
    hot.likes += listOf(a.id, b.id, c.id)
    meteor.likes += b.id
    meteor.comments += Comment(h.nid("comment"), meteor.id, b.id, "已经准备好望远镜了！", createdAt = t0 - day)

    fun moment(u: User, text: String, vis: Int, ago: Long) = Moment(h.nid("moment"), u.id, text, "", emptyList(), vis, t0 - ago).also { h.moments[it.id] = it }
    moment(c, "今天的云像棉花糖一样 ☁️", 0, 2 * day)
    moment(a, "第一次来星球，请多关照～", 0, day)
    val bm = moment(b, "傍晚的晚霞真好看，明天应该是个好天气。", 1, 5 * 3_600_000L)
    bm.likes += a.id
    bm.comments += Comment(h.nid("mcomment"), bm.id, a.id, "好美！在哪里拍的？", createdAt = t0 - 4 * 3_600_000L)
    moment(d, "Moonlight tonight 🌙", 1, 3_600_000L)

    h.modules = listOf(
        jo("key" to "news", "name" to "星球快讯", "icon" to "📰", "enabled" to true, "action" to "news"),
        jo("key" to "support", "name" to "星球小助手", "icon" to "🤖", "enabled" to true, "action" to "support"),
        jo("key" to "games", "name" to "星际小游戏", "icon" to "🎮", "enabled" to true, "action" to "toast", "toast" to "小游戏即将上线，敬请期待"),
        jo("key" to "mall", "name" to "星豆商城", "icon" to "🛍️", "enabled" to true, "action" to "toast", "toast" to "商城正在建设中"),
    )
    h.configs = jo("quickPhrases" to listOf("好的，收到", "稍等一下，马上回复", "谢谢！", "晚点再聊"),
        "fontLevels" to listOf("小", "标准", "较大", "特大"),
        "reportReasons" to listOf("垃圾广告", "色情低俗", "诈骗", "辱骂骚扰", "侵权", "其他"),
        "teenModeEnabled" to true, "postLikeEnabled" to true, "recallWindowSeconds" to 120, "maxAccountsPerPhone" to 10)
    h.texts = mapOf(
        "teen_rules" to "青少年模式下：1. 每日 22:00 至次日 6:00 无法使用；2. 单日使用时长不超过 40 分钟；3. 无法添加陌生人为好友、无法使用星豆支付。关闭青少年模式需要输入开启时设置的密码。",
        "privacy" to "我们仅在提供服务所必需的范围内收集和使用你的个人信息（手机号、设备标识、聊天内容用于消息投递），不会向第三方出售你的个人信息。",
        "about" to "Privazo 星球 —— 一个私密、温暖的聊天社区。",
        "user_agreement" to "欢迎使用 Privazo 星球。使用本服务即表示你同意遵守社区公约，不发布违法违规内容。",
    )
    h.versionNotes = "1. 优化消息收发稳定性\n2. 新增群公告与扫码进群\n3. 修复已知问题"
}
