package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.BeanAccount
import com.privazo.app.data.BeanTxn

// Applies a loaded page; when loading more, appends only rows whose id is not shown yet
internal fun loadBeanLogs(
    acc: BeanAccount,
    more: Boolean,
    page: ApiService.TxnPage,
    accountState: MutableState<BeanAccount?>,
    rowsState: MutableState<List<BeanTxn>>,
    cursorState: MutableState<Long?>,
    loadedState: MutableState<Boolean>,
) {
    accountState.value = acc
    // Filter reads the old list, so existing ids 1,2,3 plus page 3,4 give 1,2,3,4; repeats within
    // the page stay.
    rowsState.value = if (more) rowsState.value + page.list.filter { t -> rowsState.value.none { it.id == t.id } } else page.list
    cursorState.value = page.nextCursor
    // Set last, after rows and cursor are in place.
    loadedState.value = true
}
