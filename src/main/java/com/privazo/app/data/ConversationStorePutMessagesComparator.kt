/*
 * Orders messages by ascending seq; equal seq values compare as zero.
 */
package com.privazo.app.data

private class ConversationStorePutMessagesComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.seq, b.seq)
}
