/*
 * Tests Api's response envelope and its refresh-then-replay rule against a MockWebServer on
 * loopback. setUp points ApiConfig.baseUrl at the server and saves a session with access "old",
 * refresh "r1" and user 7. It also counts onSessionExpired calls. Each test enqueues the server's
 * replies in the order Api will request them, then reads the recorded requests back with
 * takeRequest in that same order.
 */
package com.privazo.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's envelope and its refresh-once-then-replay rule, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: MockWebServer
    private var expired = 0

    @Before fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        Api.init(app); Store.init(app)
        // Port 0 lets the system pick a free port.
        server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        // The trailing slash is dropped because every path passed to Api starts with one.
        ApiConfig.baseUrl = server.url("/").toString().trimEnd('/')
        Api.saveSession("old", "r1", 7)
        expired = 0
        Api.onSessionExpired = { expired++ }
    }

    @After fun tearDown() { server.shutdown() }

    private fun body(s: String) = MockResponse().setBody(s)

    /**
     * Returns the throwable if the block throws a T, and rethrows any other throwable unchanged.
     * Kotlin treats fail as returning Unit, so the final throw gives the function its return on
     * the path where nothing was thrown.
     */
    private inline fun <reified T : Throwable> failsWith(block: () -> Unit): T {
        try { block() } catch (t: Throwable) { if (t is T) return t; throw t }
        fail("expected ${T::class.simpleName}"); throw AssertionError()
    }

    @Test fun envelopeGivesDataOrThrowsItsMessage() {
        // Code 0 yields the data object.
        server.enqueue(body("""{"code":0,"data":{"x":5}}"""))
        assertEquals(5, Api.get("/a").int("x"))
        // A nonzero code becomes an ApiException carrying both the code and the message.
        server.enqueue(body("""{"code":40001,"message":"验证码错误"}"""))
        val e = failsWith<Api.ApiException> { Api.post("/b") }
        assertEquals(40001, e.code); assertEquals("验证码错误", e.message)
        // An HTTP 500 and a body that is not JSON both become NetworkException, the latter with
        // its own message.
        server.enqueue(MockResponse().setResponseCode(500))
        failsWith<Api.NetworkException> { Api.get("/c") }
        server.enqueue(body("<html>oops</html>"))
        assertEquals("服务器响应异常", failsWith<Api.NetworkException> { Api.get("/d") }.message)
        // The first recorded request, /a, carried the saved access token as a bearer header.
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun expiredTokenRefreshesOnceAndReplays() {
        // Both a 40100 envelope and a bare HTTP 401 count as an expired token.
        for (expiredReply in listOf(body("""{"code":40100,"message":"x"}"""), MockResponse().setResponseCode(401))) {
            // The session is reset on each pass because the first pass leaves "new" stored.
            Api.saveSession("old", "r1", 7)
            server.enqueue(expiredReply)
            server.enqueue(body("""{"code":0,"data":{"accessToken":"new","refreshToken":"r2"}}"""))
            server.enqueue(body("""{"code":0,"data":{"ok":true}}"""))
            // Three requests are expected in order: the failed call, the refresh, and the replay
            // of the original request.
            assertEquals(true, Api.get("/me").bool("ok"))
            assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
            val refresh = server.takeRequest()
            assertEquals("/auth/token/refresh", refresh.path)
            // The refresh request carries the stored refresh token in its body.
            assertTrue(refresh.body.readUtf8().contains("r1"))
            assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
            assertEquals("new", Api.token)
        }
        // A successful refresh never fires the expiry callback.
        assertEquals(0, expired)
    }

    @Test fun loginAnswerNeedsATokenUnlessItAsksToChooseAnAccount() {
        server.enqueue(body("""{"code":0,"data":{"needSelectAccount":true,"selectToken":"s1","accounts":[]}}"""))
        val r = ApiService.passwordLogin("13800000003", "abc12345")
        // An answer that asks for account selection is accepted without a token and leaves
        // accessToken empty.
        assertTrue(r.needSelectAccount); assertEquals("s1", r.selectToken); assertEquals("", r.accessToken)
        server.enqueue(body("""{"code":0,"data":{"needSelectAccount":false}}"""))
        // An answer with neither a token nor a selection request is an ApiException.
        assertEquals("登录失败", failsWith<Api.ApiException> { ApiService.passwordLogin("13800000003", "abc12345") }.message)
    }

    @Test fun secondExpiryOrFailedRefreshClearsTheSession() {
        // Expiry, then a successful refresh, then expiry again on the replay: Api gives up after 3
        // requests rather than refreshing a second time.
        server.enqueue(body("""{"code":40100}"""))
        server.enqueue(body("""{"code":0,"data":{"accessToken":"new"}}"""))
        server.enqueue(body("""{"code":40100}"""))
        assertEquals(40100, failsWith<Api.ApiException> { Api.get("/me") }.code)
        assertEquals(3, server.requestCount)
        // Giving up clears the token and fires the expiry callback once.
        assertNull(Api.token); assertEquals(1, expired)

        Api.saveSession("old", "r1", 7)
        // When the refresh itself answers 40100, only 2 more requests are made, bringing the total
        // to 5. The whole session, including the user id, is cleared.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(body("""{"code":40100}"""))
        failsWith<Api.ApiException> { Api.get("/me") }
        assertEquals(5, server.requestCount)
        assertNull(Api.token); assertEquals(0L, Api.userId); assertEquals(2, expired)
    }
}
