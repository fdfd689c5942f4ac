/*
 * Records crashes and lightweight events in app-private files and uploads them later through
 * Api.post. install must run first: it stores the application context that every other method
 * needs, since each returns early while it is null. It then chains a crash handler that writes one
 * text file per crash, and queues crash and event flushes on one single-threaded executor. event
 * appends JSON lines to a capped file on that thread. flushTrack sends lines in batches of 100,
 * and flushCrashes deletes a crash file only after its post returns without throwing.
 */
package com.privazo.app.data

import android.content.Context
import android.os.Build
import com.privazo.app.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Reporter {
    private const val TAG = "Reporter"
    private const val CRASH_DIR = "crash"
    private const val TRACK_FILE = "track.jsonl"
    /**
     * Line cap for the event file: when it is reached, only the newest MAX_TRACK / 2 lines (250)
     * are kept before the new line is appended.
     */
    private const val MAX_TRACK = 500

    @Volatile private var ctx: Context? = null
    /**
     * Prevents a second install call from registering the crash handler and the repeating flush
     * again.
     */
    @Volatile private var installed = false

    // 单线程复用执行器
    private val io: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "tt-reporter") }

    /** App 启动时调一次：登记崩溃 handler + 启动时尝试上报缓存 + 周期性刷埋点 */
    fun install(context: Context) {
        ctx = context.applicationContext
        if (installed) return
        installed = true

        val app = context.applicationContext
        // 1) UncaughtExceptionHandler：崩溃落盘（文件），不立即上报
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler still runs after the crash file is written, so existing crash
        // handling is kept.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                writeCrash(thread, throwable)
            } catch (_: Throwable) {
                // 忽略落盘失败
            }
            // 交还给之前的 handler
            prev?.uncaughtException(thread, throwable)
        }

        // 2) 启动时异步尝试上报之前落盘的崩溃
        io.execute { flushCrashes() }

        // 3) 周期性刷埋点（每分钟尝试一次）
        io.execute { flushTrack() }
        try {
            // The first run comes 60 seconds after install, and each later run starts 60 seconds
            // after the previous one ends. Exceptions are caught inside, so one failed flush does
            // not cancel later runs.
            io.scheduleWithFixedDelay({
                try { flushTrack() } catch (_: Throwable) {}
            }, 60, 60, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
    }

    private fun crashDir(app: Context): File {
        val d = File(app.filesDir, CRASH_DIR)
        d.mkdirs()
        return d
    }

    private fun writeCrash(thread: Thread, error: Throwable) {
        // This runs on the crashing thread, not on io, so the file is on disk before the previous
        // handler gets control.
        val app = ctx ?: return
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        val text = buildString {
            appendLine("thread=${thread.name}")
            appendLine("appVersion=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})")
            appendLine("message=${error.javaClass.name}: ${error.message ?: ""}")
            appendLine("osVersion=${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}")
            appendLine("deviceModel=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("----- stack -----")
            append(sw.toString())
        }
        val ts = System.currentTimeMillis()
        File(crashDir(app), "crash-$ts.txt").writeText(text)
    }

    /** 把落盘的崩溃逐个 POST 到 /system/crash，成功则删除 */
    fun flushCrashes() {
        val app = ctx ?: return
        val dir = crashDir(app)
        val files = dir.listFiles { f -> f.name.startsWith("crash-") } ?: return
        for (f in files.sortedBy { it.name }) {
            val text = try { f.readText() } catch (e: Throwable) { null }
            if (text == null) continue
            // 解析 message/stack 给后端
            val kv = HashMap<String, String>()
            // If the marker is missing or sits at offset 0, kv stays empty and the payload falls
            // back to message "unknown" with the whole text as the stack.
            val headerEnd = text.indexOf("----- stack -----")
            if (headerEnd > 0) {
                for (line in text.substring(0, headerEnd).lines()) {
                    val i = line.indexOf('=')
                    // The line is split at the first '=', so "message=Foo: a=b" gives key message
                    // and value "Foo: a=b".
                    if (i > 0) kv[line.substring(0, i).trim()] = line.substring(i + 1).trim()
                }
                kv["stack"] = text.substring(headerEnd + "----- stack -----".length).trim()
            }
            val ok = try {
                val json = buildJsonObject {
                    put("message", kv["message"] ?: "unknown")
                    put("stack", kv["stack"] ?: text)
                    put("appVersion", kv["appVersion"] ?: "")
                    put("osVersion", kv["osVersion"] ?: "")
                    put("deviceModel", kv["deviceModel"] ?: "")
                }
                Api.post("/system/crash", json)
                true
            } catch (e: Throwable) {
                false
            }
            // A file whose post threw is kept and tried again on the next flush.
            if (ok) {
                f.delete()
            }
        }
    }

    private fun trackFile(app: Context): File = File(app.filesDir, TRACK_FILE)

    /**
     * 记录一个轻量事件。本地追加一行 JSON，**不阻塞调用线程**。
     * props 用 mapOf 表达，序列化成 JsonObject。
     */
    fun event(name: String, props: Map<String, Any>? = null) {
        val app = ctx ?: return
        io.execute {
            try {
                val f = trackFile(app)
                // 达到 MAX_TRACK 行时只保留最后一半
                val existing = if (f.exists()) f.readLines() else emptyList()
                val trimmedHead = if (existing.size >= MAX_TRACK) existing.takeLast(MAX_TRACK / 2) else existing
                val line = buildJsonObject {
                    put("event", name)
                    put("at", System.currentTimeMillis())
                    if (props != null) {
                        put("props", buildJsonObject {
                            for ((k, v) in props) put(k, JsonPrimitive(v.toString()))
                        })
                    }
                }.toString()
                f.writeText((trimmedHead + line).joinToString("\n"))
            } catch (_: Throwable) {
                // 吞掉：埋点失败不影响主流程
            }
        }
    }

    /** 把缓存的埋点批量 POST 到 /system/track，成功才清掉已发送的部分 */
    fun flushTrack() {
        val app = ctx ?: return
        val f = trackFile(app)
        if (!f.exists()) return
        val lines = try { f.readLines() } catch (e: Throwable) { return }
        if (lines.isEmpty()) return
        // At most 100 lines go out per call, so a file of 250 lines keeps 150 for later runs.
        val batch = lines.take(100)
        val ok = try {
            val arr = buildJsonArray {
                for (l in batch) {
                    // 直接用 JsonElement 解析回去，解析失败的行跳过
                    val el = try { Json.parseToJsonElement(l) } catch (e: Throwable) { null }
                    // Unparseable lines are skipped but still count toward the batch, so they are
                    // removed from the file once the post succeeds.
                    if (el != null) add(el)
                }
            }
            // If no line in the batch parses, nothing is posted, yet ok stays true and the batch
            // is removed.
            if (arr.isNotEmpty()) {
                Api.post("/system/track", buildJsonObject { put("events", arr) })
            }
            true
        } catch (e: Throwable) {
            false
        }
        if (ok) {
            val rest = lines.drop(batch.size)
            f.writeText(rest.joinToString("\n"))
        }
    }
}
