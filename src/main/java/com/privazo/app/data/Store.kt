package com.privazo.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** 本地存储：应用级 prefs，及按账号隔离的键（acc.<id>.<key>）。 */
object Store {
    lateinit var prefs: SharedPreferences
        private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences("privazo", Context.MODE_PRIVATE)
    }

    /** 今天，yyyy-MM-dd。 */
    fun nowDate(): String = LocalDate.now().toString()

    private fun key(accountId: Long, key: String) = "acc.$accountId.$key"

    fun getInt(accountId: Long, key: String, def: Int): Int = prefs.getInt(key(accountId, key), def)
    fun getBool(accountId: Long, key: String, def: Boolean): Boolean = prefs.getBoolean(key(accountId, key), def)
    fun putInt(accountId: Long, key: String, value: Int) = prefs.edit().putInt(key(accountId, key), value).apply()
    fun putBool(accountId: Long, key: String, value: Boolean) = prefs.edit().putBoolean(key(accountId, key), value).apply()

    /** 删除该账号的全部本地键。 */
    fun clearAccount(accountId: Long) {
        val prefix = key(accountId, "")
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { e.remove(it) }
        e.apply()
    }
}
