package com.privazo.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** JSON 读取助手：缺字段、类型不符或 null 都读作 null。 */
private fun JsonElement?.field(key: String): JsonElement? = (this as? JsonObject)?.get(key)
private fun JsonElement?.prim(key: String): JsonPrimitive? = field(key) as? JsonPrimitive

fun JsonElement?.str(key: String): String? = prim(key)?.contentOrNull
fun JsonElement?.long(key: String): Long? = prim(key)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
fun JsonElement?.int(key: String): Int? = prim(key)?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() }
/** true/false，也接受 1/0。 */
fun JsonElement?.bool(key: String): Boolean? = prim(key)?.let { it.booleanOrNull ?: it.intOrNull?.let { n -> n != 0 } }
fun JsonElement?.double(key: String): Double? = prim(key)?.doubleOrNull
fun JsonElement?.obj(key: String): JsonObject? = field(key) as? JsonObject
fun JsonElement?.arr(key: String): List<JsonElement> = (field(key) as? JsonArray).orEmpty()
/** 数组本身，或对象里的 list 数组；其余为空。 */
fun JsonElement?.arrItems(): List<JsonElement> = when (this) {
    is JsonArray -> this
    is JsonObject -> (this["list"] as? JsonArray).orEmpty()
    else -> emptyList()
}

@JvmName("strOf") fun str(e: JsonElement?, key: String): String? = e.str(key)
@JvmName("longOf") fun long(e: JsonElement?, key: String): Long? = e.long(key)
@JvmName("intOf") fun int(e: JsonElement?, key: String): Int? = e.int(key)
@JvmName("boolOf") fun bool(e: JsonElement?, key: String): Boolean? = e.bool(key)
@JvmName("doubleOf") fun double(e: JsonElement?, key: String): Double? = e.double(key)
@JvmName("objOf") fun obj(e: JsonElement?, key: String): JsonObject? = e.obj(key)
@JvmName("arrOf") fun arr(e: JsonElement?, key: String): List<JsonElement> = e.arr(key)
@JvmName("arrItemsOf") fun arrItems(e: JsonElement?): List<JsonElement> = e.arrItems()

/** 请求体：值为 null 的键不发送。 */
fun mapBody(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to it.second.toJsonValue() })
