/*
 * Orders conversations by descending seq, because swapping the arguments puts the highest first.
 */
package com.privazo.app.data

private class ConversationStoreOpenByIdComparator : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int = compareValues(b.seq, a.seq)
}
