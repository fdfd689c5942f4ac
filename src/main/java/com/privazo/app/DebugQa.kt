/*
 * Debug helpers that drive and inspect this app's own UI from inside the process. consume asks the
 * package's "debugqa" content provider whether an instruction was delivered. The tap and semantics
 * helpers only post work to the main looper and return a status string at once, so the action runs
 * after the caller has its answer. Compose lookups all start from unmergedRoot, which finds the
 * first AndroidComposeView under the decor view. Node ids printed by dumpTree are the ids that
 * clickSemantics and setTextSemantics search for.
 */
package com.privazo.app

import android.app.Activity
import android.content.ContentProviderClient
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString

// 调试用：经本包 ContentProvider 消费外部投递的指令，并提供驱动 UI（点击 / 语义点击 / 写文本）与 dump 界面树的工具。
object DebugQa {
    /**
     * Returns false when the provider cannot be acquired or any call throws; the finally block
     * closes the client on every path.
     */
    fun consume(app: Context): Boolean {
        var c = false
        val u = Uri.parse("content://${app.packageName}.debugqa")
        var cl: ContentProviderClient? = null
        try { cl = app.contentResolver.acquireContentProviderClient(u) ?: return false
              // 结果从传入的 extras Bundle 中读取
              val out = Bundle()
              cl.call("consumeQa", null, out)
              c = out.getBoolean("injected", false)
        } catch (_: Exception) {} finally { cl?.close() }
        return c
    }
    /**
     * xf and yf are fractions of the view's size, e.g. a view at screen (100,200) sized 300x80
     * with xf=0.5, yf=0.5 is tapped at (250,240).
     */
    fun tapView(act: Activity, idName: String, xf: Float, yf: Float): String {
        val v = findByResName(act.window.decorView, idName) ?: return "not-found:$idName"
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        val x = loc[0] + v.width * xf; val y = loc[1] + v.height * yf
        Handler(Looper.getMainLooper()).post {
            val t = SystemClock.uptimeMillis()
            val d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val u = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)
            // 触摸经 decorView → superDispatchTouchEvent，真按到子 View；直接 v.dispatchTouchEvent 只给该 View 自己。
            act.window.decorView.dispatchTouchEvent(d); act.window.decorView.dispatchTouchEvent(u)
            d.recycle(); u.recycle()
        }
        // The string is built before the posted events run, so it reports the target, not whether
        // the tap landed.
        return "tap:${v.javaClass.simpleName}@${x.toInt()},${y.toInt()}"
    }
    /**
     * Depth-first, returning the first match in child order; without a '/' the id is looked up in
     * the app's own package, and an unresolved id (0) matches nothing.
     */
    private fun findByResName(v: View, name: String): View? {
        val id = v.resources.getIdentifier(name.substringAfter('/'), "id",
            if (name.contains('/')) name.substringBefore('/') else v.context.packageName)
        if (id != 0 && v.id == id) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findByResName(v.getChildAt(i), name)?.let { return it }
        return null
    }
    // 在 root 上按给定坐标注入一次按下/抬起；holdMs 缺省 60ms。
    fun tapPoint(root: View, x: Float, y: Float, holdMs: Long? = null): String {
        Handler(Looper.getMainLooper()).post {
            val t = SystemClock.uptimeMillis()
            val h = holdMs ?: 60L
            val d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val u = MotionEvent.obtain(t, t + h, MotionEvent.ACTION_UP, x, y, 0)
            val up = Runnable { root.dispatchTouchEvent(u); u.recycle() }
            // 按住超过 200ms 时 h 之后再抬起，其间主线程照常运行（长按才能触发）
            root.dispatchTouchEvent(d); if (h > 200L) Handler(Looper.getMainLooper()).postDelayed(up, h) else up.run()
            d.recycle()
        }
        return "tap@$x,$y,${holdMs ?: 60L}"
    }
    // dump 当前 Activity 的 Compose 语义树（unmergedRoot：节点 id、bounds、CLICK/LONG、文本或 desc），
    // 后跟一段 View 树（类名、屏幕 bounds、可点击标记、文本），出错时返回 "dump-error:..."。
    fun dumpTree(act: Activity): String = try {
        val sb = StringBuilder()
        // walkNode returns Unit, so the fallback text is added only when no Compose root is found.
        unmergedRoot(act)?.let { walkNode(sb, it, 0) } ?: sb.append("no-compose-semantics")
        sb.append("---view---\n"); walkView(sb, act.window.decorView, 0)
        sb.toString()
    } catch (t: Throwable) { "dump-error:$t" }
    private fun walkNode(sb: StringBuilder, n: SemanticsNode, d: Int) {
        val c = n.boundsInWindow
        sb.append("  ".repeat(d)).append("node#${n.id} [${c.left.toInt()},${c.top.toInt()} ${c.right.toInt()},${c.bottom.toInt()}]")
        val cfg = n.config
        // Reading a key that the configuration lacks throws, so runCatching turns absent text or
        // description into null.
        val txt = runCatching { cfg[SemanticsProperties.Text].joinToString("|") { it.text } }.getOrNull()
        val desc = runCatching { cfg[SemanticsProperties.ContentDescription].joinToString("|") }.getOrNull()
        if (cfg.contains(SemanticsActions.OnClick)) sb.append(" CLICK")
        if (cfg.contains(SemanticsActions.OnLongClick)) sb.append(" LONG")
        // Text wins over content description; multiple values are joined with '|' and newlines
        // become spaces so each node stays on one line.
        if (!txt.isNullOrBlank()) sb.append(" \"").append(txt.replace('\n',' ')).append('"')
        else if (!desc.isNullOrBlank()) sb.append(" desc=\"").append(desc.replace('\n',' ')).append('"')
        sb.append('\n')
        for (ch in n.children) walkNode(sb, ch, d + 1)
    }
    // View 树只下探到深度 12。
    private fun walkView(sb: StringBuilder, v: View, d: Int) {
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        val txt = if (v is TextView) v.text?.toString() ?: "" else (v.contentDescription?.toString() ?: "")
        val clickable = runCatching { v.isClickable }.getOrDefault(false)
        sb.append("  ".repeat(d)).append(v.javaClass.simpleName)
            .append(" [").append(loc[0]).append(',').append(loc[1]).append(' ').append(loc[0]+v.width).append(',').append(loc[1]+v.height).append(']')
        if (clickable) sb.append(" C")
        if (txt.isNotEmpty()) sb.append(" \"").append(txt.replace('\n',' ')).append('"')
        sb.append('\n')
        // A view at depth 12 is still printed, but its children are not.
        if (v is android.view.ViewGroup && d < 12) {
            for (i in 0 until v.childCount) walkView(sb, v.getChildAt(i), d + 1)
        }
    }
    private fun unmergedRoot(act: Activity): SemanticsNode? {
        val av = findComposeView(act.window.decorView) ?: return null
        // The semantics owner is reached by reflection; any failure along the way yields null
        // instead of an error.
        return runCatching {
            val owner = av.javaClass.getMethod("getSemanticsOwner").invoke(av)
            owner.javaClass.getMethod("getUnmergedRootSemanticsNode").invoke(owner) as SemanticsNode
        }.getOrNull()
    }
    private fun findComposeView(v: View): View? {
        if (v.javaClass.name == "androidx.compose.ui.platform.AndroidComposeView") return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findComposeView(v.getChildAt(i))?.let { return it }
        return null
    }
    // Compose 语义通路点击：按 SemanticsNode id 找到节点，从其 config 取 OnClick action 并在主线程调用。
    // 节点 id 即 dumpTree 打印的「node#<id>」。不可点 / 找不到返回相应串。
    fun clickSemantics(act: Activity, nodeId: Int): String {
        val root = unmergedRoot(act) ?: return "no-compose-semantics"
        var hit: SemanticsNode? = null
        // Stops descending below a matching node but keeps walking its siblings, so with a
        // repeated id the last match in walk order is used.
        fun walk(n: SemanticsNode) { if (n.id == nodeId) { hit = n; return } ; for (ch in n.children) walk(ch) }
        walk(root)
        val node = hit ?: return "node-not-found:$nodeId"
        val clickAction = runCatching { node.config[SemanticsActions.OnClick] }.getOrNull() ?: return "not-clickable:$nodeId"
        // Exceptions from the click action are swallowed on the main thread; the returned string
        // only confirms that the action was queued.
        Handler(Looper.getMainLooper()).post { runCatching { clickAction.action?.invoke() } }
        return "sem-click:$nodeId"
    }
    // 按 SemanticsNode id 走 SetText 语义把文本直接写入输入框（跳过键盘输入）。
    fun setTextSemantics(act: Activity, nodeId: Int, text: String): String {
        val root = unmergedRoot(act) ?: return "no-compose-semantics"
        var hit: SemanticsNode? = null
        fun walk(n: SemanticsNode) { if (n.id == nodeId) { hit = n; return } ; for (ch in n.children) walk(ch) }
        walk(root)
        val node = hit ?: return "node-not-found:$nodeId"
        val setTextAction = runCatching { node.config[SemanticsActions.SetText] }.getOrNull() ?: return "not-editable:$nodeId"
        // The text is wrapped in an AnnotatedString because SetText takes one; failures are
        // swallowed just as in clickSemantics.
        Handler(Looper.getMainLooper()).post { runCatching { setTextAction.action?.invoke(AnnotatedString(text)) } }
        return "sem-text:$nodeId=$text"
    }
    // 当前窗口度量的边界矩形
    fun windows(act: Activity): android.graphics.Rect {
        val m = act.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        // currentWindowMetrics exists only from API level 30 onward.
        return m.currentWindowMetrics.bounds
    }
}
