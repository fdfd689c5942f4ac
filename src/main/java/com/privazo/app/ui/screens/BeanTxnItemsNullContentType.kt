/*
 * Content-type function that returns null for every item it receives.
 */
package com.privazo.app.ui.screens

object BeanTxnItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
