/*
 * Tests ConversationStore directly, with no socket connected. setUp seeds conversation 1 (seq 5, 2
 * unread, last read 4) and conversation 2 (muted), and clears the messages and the active
 * conversation, because the store is a singleton whose state would otherwise carry over between
 * tests. Pushes are fed through PushBus.parse and emit in the same command envelope a server frame
 * uses, so each test sees the store's reaction to one command.
 */
package com.privazo.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's merge rules and its reaction to pushes, with no socket connected. */
@RunWith(RobolectricTestRunner::class)
class ConversationStoreTest {
    private val cs = ConversationStore

    @Before fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        Api.init(app); Store.init(app)
        cs.listState = listOf(Conversation(1, 1, "A", seq = 5, unread = 2, lastReadSeq = 4), Conversation(2, 1, "B", muted = true))
        cs.messagesState.clear()
        cs.activeConvId = 0
    }

    /**
     * parse's `!!` fails the test if the built envelope is not accepted.
     */
    private fun push(cmd: String, data: String) = PushBus.emit(PushBus.parse("""{"cmd":"$cmd","data":$data}""")!!)
    /**
     * The message's id and seq are both set from seq, and its msgId defaults to "m" followed by
     * the seq.
     */
    private fun msg(seq: Long, msgId: String = "m$seq", text: String = "t$seq", time: String = "") =
        Message(id = seq, msgId = msgId, conversationId = 1, seq = seq, text = text, time = time)

    @Test fun putMessagesDedupesByMsgIdAndSortsBySeq() {
        // The two messages with msgId "A" keep only seq 5, and the ones with an empty msgId (seq 1
        // and 2) are not deduplicated. The result is 1, 2, 3, 5.
        cs.putMessages(1, listOf(msg(5, "A"), msg(6, "A"), msg(3, "B"), msg(1, ""), msg(2, "")))
        assertEquals(listOf(1L, 2L, 3L, 5L), cs.messages(1).map { it.seq })
    }

    @Test fun mergeReplacesByMsgIdKeepsTimeAndDropsConfirmedPlaceholders() {
        val placeholder = Message(id = -1, clientMsgId = "c1", conversationId = 1, seq = 0, status = 0)
        val merged = cs.merge(
            incoming = listOf(msg(5, text = "new"), msg(7).copy(clientMsgId = "c1")),
            existing = listOf(msg(5, text = "old", time = "10:00"), placeholder),
        )
        // Incoming seq 5 replaces the existing one's text but keeps its time "10:00". The
        // placeholder is dropped because incoming seq 7 carries its clientMsgId c1.
        assertEquals(listOf("new", "t7"), merged.map { it.text })
        assertEquals("10:00", merged[0].time)
        // Merging 400 messages keeps only 300.
        assertEquals(300, cs.merge((1L..400L).map { msg(it) }, emptyList()).size)
    }

    @Test fun sentMessageIsQueuedThenAcked() {
        // The text is trimmed, a blank text queues nothing, and the sent text becomes the
        // conversation preview.
        cs.sendText(1, "  hi  ")
        cs.sendText(1, "   ")
        val local = cs.messages(1).single()
        assertTrue(local.sending); assertEquals("hi", local.text); assertEquals(1, cs.outboxCount)
        assertEquals("hi", cs.get(1)!!.lastMessage)
        // The ack is matched by clientMsgId. It sets status 1, the server msgId and seq 9, empties
        // the outbox, and advances the conversation seq.
        push("message.ack", """{"conversationId":1,"clientMsgId":"${local.clientMsgId}","msgId":"s9","seq":9}""")
        val acked = cs.messages(1).single()
        assertEquals(1, acked.status); assertEquals("s9", acked.msgId); assertEquals(9L, acked.seq)
        assertEquals(0, cs.outboxCount); assertEquals(9L, cs.get(1)!!.seq)
    }

    @Test fun echoReplacesPlaceholderAndFailMarksIt() {
        cs.sendText(1, "a"); cs.sendText(1, "b")
        // The two placeholders come back in the order they were sent.
        val (a, b) = cs.messages(1)
        push("message.echo", """{"conversationId":1,"message":{"conversationId":1,"msgId":"e1","clientMsgId":"${a.clientMsgId}","seq":6,"type":1,"content":"a"}}""")
        // Sorting empty msgIds last puts the echoed message, now "e1", first, while b still has no
        // id.
        assertEquals(listOf("e1", ""), cs.messages(1).sortedBy { it.msgId.isEmpty() }.map { it.msgId })
        // The fail is matched by clientMsgId alone and marks only that placeholder.
        push("message.fail", """{"clientMsgId":"${b.clientMsgId}","message":"对方拒收"}""")
        assertTrue(cs.messages(1).first { it.clientMsgId == b.clientMsgId }.failed)
    }

    @Test fun newMessageCountsUnreadUnlessMutedOrActive() {
        // Each push is a type 2 message from sender 99 into the given conversation.
        fun new(conv: Long, seq: Long) = push("message.new", """{"conversationId":$conv,"message":{"conversationId":$conv,"msgId":"n$seq","seq":$seq,"senderId":99,"type":2}}""")
        new(1, 8)
        // Unread goes from 2 to 3, and the preview uses the store's label for type 2.
        assertEquals(3, cs.get(1)!!.unread); assertEquals("[图片]", cs.get(1)!!.lastMessage)
        new(2, 1)
        // The muted conversation's unread count stays at 0.
        assertEquals(0, cs.get(2)!!.unread)
        cs.activeConvId = 1
        new(1, 9)
        // While conversation 1 is active, unread stays at 0 and lastReadSeq follows the new seq,
        // 9.
        assertEquals(0, cs.get(1)!!.unread); assertEquals(9L, cs.get(1)!!.lastReadSeq)
        assertEquals(listOf(8L, 9L), cs.messages(1).map { it.seq })
    }

    @Test fun recallWipesContentAndPreview() {
        cs.putMessages(1, listOf(msg(4), msg(5)))
        // The preview is set to the last message's text so the recall has a preview to replace.
        cs.listState = cs.listState.map { if (it.id == 1L) it.copy(lastMessage = "t5") else it }
        push("message.recall", """{"conversationId":1,"msgId":"m5"}""")
        val m = cs.messages(1).last()
        // The recalled message is flagged and its text blanked, the preview becomes the recall
        // label, and the earlier message is left unchanged.
        assertTrue(m.recalled); assertEquals("", m.text)
        assertEquals("[消息已撤回]", cs.get(1)!!.lastMessage)
        assertEquals("t4", cs.messages(1).first().text)
    }

    @Test fun markReadClearsUnreadAndNeverLowersLastRead() {
        // Reading up to 3, which is below the stored 4, still clears unread but keeps lastReadSeq
        // at 4. A mark of 0 changes nothing, and 6 raises it.
        cs.markRead(1, 3)
        assertEquals(0, cs.get(1)!!.unread); assertEquals(4L, cs.get(1)!!.lastReadSeq)
        cs.markRead(1, 0)
        cs.markRead(1, 6)
        assertEquals(6L, cs.get(1)!!.lastReadSeq)
    }
}
