/*
 * A click handler that, on each invocation, stores its transaction into the shared detail state.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.BeanTxn

class BeanTxnDetailClick(private val txn: BeanTxn, private val detailState: MutableState<BeanTxn?>) : () -> Unit {
    override fun invoke() {
        detailState.value = txn
    }
}
