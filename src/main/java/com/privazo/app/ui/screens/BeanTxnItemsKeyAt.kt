/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package com.privazo.app.ui.screens

class BeanTxnItemsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
