/*
 * Orders messages by ascending seq, so lower sequence numbers sort first.
 */
package com.privazo.app.data

private class ConversationStoreMergeComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.seq, b.seq)
}
