/*
 * Unit tests for how Maps turns server JSON into app values: clock-or-date time labels, fallbacks
 * for missing fields, conversation titles and previews, and friend grouping. Each test builds its
 * input with j, which parses a JSON literal through Api.json, and then compares the mapped result
 * with JUnit assertions.
 */
package com.privazo.app.data

import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapsTest {
    private fun j(s: String): JsonElement = Api.json.parseToJsonElement(s)

    @Test fun timeShowsClockTodayAndDateOtherwise() {
        // Today's date from Store.nowDate makes the first case a same-day timestamp, which is
        // expected to show only "09:05". Another day is expected to show "03-04".
        val today = Store.nowDate()
        assertEquals("09:05", Maps.time("${today}T09:05:33"))
        assertEquals("03-04", Maps.time("2020-03-04T09:05:33"))
        assertEquals("2020-03-04", Maps.time("2020-03-04"))
        assertEquals("", Maps.time(null))
        assertEquals("2020.03.04", Maps.date("2020-03-04T09:05:33"))
    }

    @Test fun missingFieldsFallBack() {
        // An object with only an id is expected to get friendVerify true and countryCode "+86".
        // Without an id the result is expected to be null.
        val a = Maps.account(j("""{"id":3}"""))!!
        assertEquals(true, a.friendVerify); assertEquals("+86", a.countryCode)
        assertNull(Maps.account(j("{}")))
        assertNull(Maps.message(j("""{"id":1}"""), 1))
        // The second argument 9 equals senderId, so fromMe is expected to be true. Status 2 is
        // expected to mean recalled.
        val m = Maps.message(j("""{"conversationId":4,"senderId":9,"status":2,"content":"hi"}"""), 9)!!
        assertEquals(true, m.fromMe); assertEquals(true, m.recalled); assertEquals("hi", m.text)
        // The remark "R" is expected to win over the nickname "Ann" as the title. lastMessage type
        // 2 is expected to preview as the image placeholder.
        val single = Maps.conversation(j("""{"conversationId":1,"type":1,"target":{"id":2,"nickname":"Ann","remark":"R"},"lastMessage":{"type":2}}"""))
        assertEquals("R", single.title); assertEquals("[图片]", single.lastMessage); assertEquals(2L, single.targetId)
        assertEquals("群聊", Maps.conversation(j("""{"conversationId":2,"type":2}""")).title)
        assertEquals("未知用户", Maps.conversation(j("""{"conversationId":3}""")).title)
        assertEquals("[消息已撤回]", Maps.messagePreview(j("""{"type":1,"status":2,"content":"x"}""")))
        // The second member has no user object, so only one member is expected to remain.
        val g = Maps.group(j("""{"id":5,"members":[{"user":{"id":1,"nickname":"a"},"role":2},{"role":1}]}"""))!!
        assertEquals(1, g.joinType); assertEquals(true, g.qrJoin); assertEquals(1, g.members.size)
    }

    @Test fun friendGroupsFromGroupsOrByInitial() {
        val byServer = Maps.friendGroups(j("""{"groups":{"B":[{"id":2,"nickname":"bo"}],"A":[{"id":1,"nickname":"zed"},{"id":3,"nickname":"amy"}]}}"""))
        assertEquals(listOf("A", "B"), byServer.keys.toList())
        assertEquals(listOf("amy", "zed"), byServer["A"]!!.map { it.displayName })
        // Remark "Al" is expected to file id 3 under A. "Ben" and "bob" are expected to share B,
        // with "Ben" first. "张三" is expected under "#", which comes before the letters.
        val flat = Maps.friendGroups(j("""[{"id":1,"nickname":"bob"},{"id":2,"nickname":"张三"},{"id":3,"nickname":"x","remark":"Al"},{"id":4,"nickname":"Ben"}]"""))
        assertEquals(listOf("#", "A", "B"), flat.keys.toList())
        assertEquals(listOf("Ben", "bob"), flat["B"]!!.map { it.displayName })
        assertEquals(listOf("张三"), flat["#"]!!.map { it.displayName })
    }
}
