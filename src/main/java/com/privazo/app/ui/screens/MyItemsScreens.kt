/*
 * Renders three account pages: saved items with multi-select delete and clear-all, a quick-phrase
 * editor listing the user's own phrases above the platform ones, and a bean ledger with balance
 * totals, paged transactions and a per-row detail dialog. Each screen starts its fetch once
 * through LaunchedEffect(Unit). It then reads either shared store state (CollectionStore,
 * QuickPhraseStore) or local MutableState holders that a loader fills. Store mutations report
 * through a nullable error callback: non-null is shown as a toast, and null means success, after
 * which local selection or input is reset. beanLogsScreenLoad is kept separate so one request path
 * serves both the first page and later pages.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.BeanAccount
import com.privazo.app.data.BeanTxn
import com.privazo.app.data.CollectionStore
import com.privazo.app.data.QuickPhraseStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.OnlineGreen
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import com.privazo.app.ui.theme.brandBlue

/**
 * Grey caption used as a section header inside the quick-phrase list. Padding is start, top, end,
 * bottom, so it sits closer to the rows below than to what is above.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 14.dp, 16.dp, 6.dp))

/** 我的收藏：勾选删除、清空。 */
@Composable
fun CollectionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Ticked rows are tracked by msgId, not by the id used as the LazyColumn key, and this msgId
    // set is what CollectionStore.remove receives. It survives recomposition but is rebuilt empty
    // each time the screen is entered.
    val selected = remember { mutableStateListOf<String>() }
    // Drives the clear-all confirmation, which is drawn over the page as the last child of the
    // Box.
    var confirmClear by remember { mutableStateOf(false) }
    // Runs once per entry into the screen. loadCollections receives the ui handle, so applying the
    // result is up to it; a failure becomes a toast.
    LaunchedEffect(Unit) { Api.run({ ui -> loadCollections(ui) }, { showToast(context, it) }) }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            ScreenTopBar("我的收藏", onBack) {
                // The clear action is offered only when there is at least one saved item.
                if (CollectionStore.items.isNotEmpty()) TextButton(onClick = { confirmClear = true }) { Text("清空", color = brandBlue) }
            }
            if (CollectionStore.items.isEmpty()) {
                // While the list is empty, CollectionStore.loading separates an in-flight load
                // (加载中…) from a genuinely empty collection (暂无收藏).
                Text(if (CollectionStore.loading) "加载中…" else "暂无收藏", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
            }
            val collected = CollectionStore.items
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by id so each row's composition follows its entry when deletes
                // reshuffle the list.
                items(collected, key = { it.id }) { c ->
                    val on = c.msgId in selected
                    // The whole row is the toggle and carries the checkbox role. Ticking adds the
                    // msgId to selected and unticking removes it.
                    Row(Modifier.fillMaxWidth().background(BgCard).toggleable(on, role = Role.Checkbox) { if (it) selected += c.msgId else selected -= c.msgId }
                        .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // onCheckedChange = null makes the checkbox display-only, so clicks are
                        // not handled twice.
                        Checkbox(checked = on, onCheckedChange = null)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(c.title, color = TextPrimary, fontSize = 15.sp, maxLines = 2)
                            // trim removes the two-space gap when from or date is empty. For
                            // example, an empty from gives "  " plus the date, which trims to just
                            // the date.
                            Text("${c.from}  ${c.date}".trim(), color = TextSecondary, fontSize = 12.sp)
                        }
                    }
                    DividerLine()
                }
            }
            // Shown only while something is ticked, with the count in the label; three ticks read
            // 删除所选（3）.
            if (selected.isNotEmpty()) PrimaryButton("删除所选（${selected.size}）", Modifier.padding(16.dp)) {
                // toSet passes a copy, so ticks made while the request runs do not change it.
                // Selection is cleared only on success, so a failed delete keeps the ticks for a
                // retry.
                CollectionStore.remove(selected.toSet()) { err -> if (err != null) showToast(context, err) else { selected.clear(); showToast(context, "已删除") } }
            }
        }
        // Confirm closes the dialog before the request starts. On success the selection is emptied
        // as well, since none of its msgIds match a row any more.
        if (confirmClear) InlineDialog("清空收藏", "确定清空全部收藏吗？", "全部清空", onConfirm = {
            confirmClear = false
            CollectionStore.clearAll { err -> if (err != null) showToast(context, err) else { selected.clear(); showToast(context, "已清空") } }
        }, onDismiss = { confirmClear = false })
    }
}

/** 快捷短语：平台预设与我的，添加、删除。 */
@Composable
fun QuickPhraseScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var input by remember { mutableStateOf("") }
    // Loads phrases once. Only a non-null error is toasted; a successful load is silent.
    LaunchedEffect(Unit) { QuickPhraseStore.load { err -> err?.let { showToast(context, it) } } }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("快捷短语", onBack)
        Row(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, label = { Text("新短语") }, singleLine = true, modifier = Modifier.weight(1f))
            // The raw input goes to add with no local check. The field is cleared only when add
            // reports no error, so text from a failed add stays for editing.
            TextButton(onClick = {
                QuickPhraseStore.add(input) { err -> if (err != null) showToast(context, err) else { input = ""; showToast(context, "已添加") } }
            }) { Text("添加", color = brandBlue) }
        }
        // mine holds (id, text) pairs, destructured below. The id serves as the item key and as
        // the argument to remove.
        val mine = QuickPhraseStore.mine
        LazyColumn(Modifier.weight(1f)) {
            item { SectionTitle("我的短语") }
            // The empty hint applies only to the user's own section; the platform section has no
            // empty text.
            if (mine.isEmpty()) item { Text("还没有添加短语", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp)) }
            items(mine, key = { it.first }) { (id, text) ->
                Row(Modifier.fillMaxWidth().background(BgCard).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // One toast covers both outcomes: the error text if there is one, otherwise
                    // 已删除.
                    TextButton(onClick = { QuickPhraseStore.remove(id) { err -> showToast(context, err ?: "已删除") } }) { Text("删除", color = DangerRed) }
                }
                DividerLine()
            }
            item { SectionTitle("平台短语") }
            // Platform phrases are read-only and passed without a key, so their rows are
            // identified by position.
            items(QuickPhraseStore.server) { text ->
                Text(text, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().background(BgCard).padding(16.dp, 12.dp))
                DividerLine()
            }
        }
    }
}

/** 拉账户与一页流水；more 时从游标续拉。 */
internal fun beanLogsScreenLoad(
    cursorState: MutableState<Long?>,
    accountState: MutableState<BeanAccount?>,
    rowsState: MutableState<List<BeanTxn>>,
    loadedState: MutableState<Boolean>,
    context: Context,
    more: Boolean,
) {
    // The worker block fetches the account, then one transaction page. The first load passes a
    // null cursor, while a more-load resumes from the cursor left by the previous page. State
    // writes are left to loadBeanLogs, which runs through ui. On failure loaded is still set to
    // true, so the empty text and the load-more item can appear instead of staying hidden.
    Api.run({ ui ->
        val acc = ApiService.beanAccount()
        val page = ApiService.transactions(if (more) cursorState.value else null)
        ui { loadBeanLogs(acc, more, page, accountState, rowsState, cursorState, loadedState) }
    }, { showToast(context, it); loadedState.value = true })
}

/** 星豆明细：余额与收支合计、流水、详情。 */
@Composable
fun BeanLogsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // These holders live in the composable and are passed by reference to beanLogsScreenLoad,
    // which fills them.
    val account = remember { mutableStateOf<BeanAccount?>(null) }
    val rows = remember { mutableStateOf<List<BeanTxn>>(emptyList()) }
    val cursor = remember { mutableStateOf<Long?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // Holds the transaction whose detail dialog is open; null means no dialog.
    val detail = remember { mutableStateOf<BeanTxn?>(null) }
    // The initial call uses more = false, so it starts from the first page whatever cursor holds.
    LaunchedEffect(Unit) { beanLogsScreenLoad(cursor, account, rows, loaded, context, false) }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            ScreenTopBar("星豆明细", onBack)
            LazyColumn(Modifier.weight(1f)) {
                item {
                    val a = account.value
                    Column(Modifier.fillMaxWidth().background(brandBlue).padding(24.dp)) {
                        Text("星豆余额", color = Color.White, fontSize = 14.sp)
                        // Balance and both totals show - until the account has arrived.
                        Text("${a?.balance ?: "-"}", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Text("累计收入 ${a?.totalIn ?: "-"}    累计支出 ${a?.totalOut ?: "-"}", color = Color.White, fontSize = 13.sp)
                    }
                }
                val list = rows.value
                // The empty text waits for loaded, so it does not flash during the first fetch.
                if (loaded.value && list.isEmpty()) item { Text("暂无流水", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(24.dp)) }
                // Keys come from each transaction's id through keyAt, and content types come from
                // BeanTxnItemsContentTypeAt over the same list snapshot.
                val keyAt = BeanTxnItemsKeyAt({ (it as BeanTxn).id }, list)
                items(list.size, key = { keyAt(it)!! }, contentType = BeanTxnItemsContentTypeAt(BeanTxnItemsNullContentType, list)) { i ->
                    val t = list[i]
                    // The click handler is built from this row's transaction and the detail holder
                    // that controls the dialog.
                    Row(Modifier.fillMaxWidth().background(BgCard).clickable(onClick = BeanTxnDetailClick(t, detail)).padding(16.dp, 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t.title, color = TextPrimary, fontSize = 15.sp)
                            Text(t.createdAt, color = TextSecondary, fontSize = 12.sp)
                        }
                        // Zero and gains are green, losses red. signed adds a plus only above
                        // zero.
                        Text(signed(t.changeAmount), color = if (t.changeAmount >= 0) OnlineGreen else DangerRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    DividerLine()
                }
                // The load-more item appears only after a load has settled, success or failure. It
                // gets the same holders the first load filled.
                if (loaded.value) item { BeanLogsLoadMoreItem(context, cursor, account, rows, loaded) }
            }
        }
        // The dialog has no dismiss button; its only button sets detail back to null, which
        // removes it.
        detail.value?.let { t ->
            InlineDialog(t.title, "", "关闭", onConfirm = { detail.value = null }, dismissText = null) {
                Spacer(Modifier.height(8.dp))
                // Balances are shown as stored, and the change uses the same sign formatting as
                // the list row.
                listOf("变动" to signed(t.changeAmount), "变动前" to "${t.beforeBalance}", "变动后" to "${t.afterBalance}",
                    "流水号" to t.txnNo, "备注" to t.remark, "时间" to t.createdAt).forEach { (k, v) ->
                    Text("$k：$v", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp))
                }
            }
        }
    }
}

/**
 * Only positive values get an explicit plus: 5 gives +5, 0 gives 0, and -3 keeps its own minus as
 * -3.
 */
private fun signed(n: Int) = if (n > 0) "+$n" else "$n"
