/*
 * Runs the app interactively: main starts the stub backend, points the app at it through system
 * properties and runs AppSession through JUnitCore. AppSession.run builds MainActivity under
 * Robolectric, sets up network, location, the camera permission and an enrolled strong biometric,
 * then reads one command per line from standard input. After each command, settle lets the main
 * looper and background threads run until the semantics dump stops changing, and report prints
 * that dump plus any toast shown since the last report. restart tears the activity down, resets
 * the app and builds a new activity, which later commands then use.
 */
package com.privazo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.net.Uri
import android.os.Looper
import com.privazo.stub.StubBackend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/**
 * The start command (`./start`): the stub backend on 127.0.0.1, then the app (Application + MainActivity)
 * under Robolectric, driven by typed commands on standard input (see README). Robolectric needs
 * its JUnit runner to build the sandbox, so main() runs this one-"test" session through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    /**
     * Replaced on restart; command and report read it each time, so they act on the current
     * activity.
     */
    private lateinit var activity: Activity
    /**
     * Number of toasts already reported, so report prints a toast only when the count has grown
     * since the previous report.
     */
    private var toasts = 0

    @Test
    fun run() {
        // setup takes the activity through create, start and resume; the variable is reassigned on
        // restart.
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        hostNetworkUp(activity.application)
        hostLocation(activity.application)
        // the host grants the camera permission as a user would; it has no camera, so the scan screen says so
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        // a strong biometric (a fingerprint) is enrolled; `finger` touches the sensor
        val bm = activity.application.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // Makes biometric checks report that a strong authenticator is available.
        Shadow.extract<ShadowBiometricManager>(bm).apply { setCanAuthenticate(true); setAuthenticatorType(BIOMETRIC_STRONG) }
        settle()
        println(report())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            // End of input (readLine returns null) ends the session the same way quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            if (line == "restart") {
                // The old activity is paused, stopped and destroyed before restartApp runs, so the
                // new MainActivity starts on the restarted app.
                controller.pause().stop().destroy()
                restartApp(activity.application as PrivaZoApp)
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                activity = controller.get()
                println("restarted"); settle(); println(report()); continue
            }
            // A failing command, such as a missing or non-numeric argument, prints "error: …"
            // instead of ending the session.
            println(runCatching { command(line) }.getOrElse { "error: $it" })
            settle()
            println(report())
        }
        controller.pause().stop().destroy()
    }

    private fun command(line: String): String {
        // Limit 3 keeps the remaining spaces in the third part, so "text 5 hello world" sets
        // "hello world" on node 5.
        val parts = line.split(" ", limit = 3)
        val root = activity.window.decorView
        return when (parts[0]) {
            "dump" -> "ok"
            "click" -> DebugQa.clickSemantics(activity, parts[1].toInt())
            "text" -> DebugQa.setTextSemantics(activity, parts[1].toInt(), parts.getOrElse(2) { "" })
            "tap" -> DebugQa.tapPoint(root, parts[1].toFloat(), parts[2].toFloat())
            "back" -> { activity.onBackPressed(); "back" }
            "wait" -> {
                // Advances the main looper 50 ms at a time and also sleeps 50 ms real time so
                // network threads progress; "wait 500" runs about ten rounds.
                val end = System.currentTimeMillis() + parts[1].toLong()
                while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
                "waited ${parts[1]}ms"
            }
            "shot" -> {
                // Draws the decor view at its own size into a fresh bitmap; missing parent
                // directories of the target path are created.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val f = File(parts[1]).absoluteFile.apply { parentFile?.mkdirs() }
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                "screenshot: $f"
            }
            "pick" -> {
                // Answers the oldest pending for-result request with the given file's Uri, or
                // reports that none is waiting.
                val req = shadowOf(activity).nextStartedActivityForResult ?: return "no pending picker"
                val data = Intent().setData(Uri.fromFile(File(parts[1]).absoluteFile))
                shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data)
                "picked ${parts[1]}"
            }
            "finger" -> {
                // Without an active biometric prompt there is nothing to authenticate.
                if (ShadowBiometricPrompt.getCurrentPrompt() == null) return "no fingerprint prompt"
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); "fingerprint accepted"
            }
            "net" -> when (parts.getOrNull(1)) {
                "off" -> { hostNetworkDown(activity.application); "network off" }
                "on" -> { hostNetworkUp(activity.application); "network on" }
                else -> "net on | net off"
            }
            else -> "unknown command: ${parts[0]} (dump, click, text, tap, back, wait, shot, pick, finger, net, restart, quit)"
        }
    }

    /** Lets the main looper, the clock and the network threads run until the screen stops changing. */
    private fun settle() {
        // Stops after 12 rounds in a row with an identical dump and an idle looper, or after 200
        // rounds; each round sleeps 50 ms, so at least about 0.6 s and at most about 10 s of
        // sleeping.
        val looper = shadowOf(Looper.getMainLooper())
        var last = ""; var stable = 0; var rounds = 0
        while (stable < 12 && rounds++ < 200) {
            looper.idleFor(Duration.ofMillis(50)); Thread.sleep(50)
            layout()
            val now = DebugQa.dumpTree(activity)
            if (now == last && looper.isIdle) stable++ else { stable = 0; last = now }
        }
    }

    /**
     * A 1×1 bitmap reused by layout: drawing needs a canvas, but the pixels are never read.
     */
    private val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** Draws the window once, which measures and lays it out as a frame would (no traversals run here). */
    private fun layout() = activity.window.decorView.draw(Canvas(frame))

    private fun report(): String {
        val sb = StringBuilder(DebugQa.dumpTree(activity))
        val n = ShadowToast.shownToastCount()
        // Only the latest toast is printed, even when several were shown since the last report.
        if (n > toasts) sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        toasts = n
        if (activity.isFinishing) sb.append("activity finished\n")
        return sb.toString()
    }
}

fun main(args: Array<String>) {
    // An absent or non-numeric first argument passes port 0 to the stub.
    val stub = StubBackend().start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("stub backend on ${stub.baseUrl}; demo accounts:")
    com.privazo.stub.DEMO_ACCOUNTS.forEach { println("[stub]   $it") }
    // Set before runClasses because the app is only created inside that run.
    System.setProperty("privazo.baseUrl", stub.baseUrl)
    System.setProperty("privazo.wsUrl", stub.wsUrl)
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val r = JUnitCore.runClasses(AppSession::class.java)
    // Failures are printed before the stub is shut down, and the exit code is 1 unless the session
    // succeeded.
    r.failures.forEach { println(it.trace) }
    stub.shutdown()
    kotlin.system.exitProcess(if (r.wasSuccessful()) 0 else 1)
}
