/*
 * Checks MainActivity end to end through GameHost: window and audio setup, the page load
 * handshake, error and console logging, state storage through the bridge, and WebView lifecycle.
 * Storage tests write through saveState or saveGameData and read back with loadState or
 * loadGameData. This shows how raw strings and JSON packets are stored and then decoded.
 */
package com.cytefen.commando

import android.media.AudioManager
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensTheGamePageFullScreenWithTheBridge() {
        val host = GameHost()
        val activity = host.activity
        assertTrue(activity.application is CommandoApplication)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        // At least one enabled back callback must be registered, or back presses would skip the
        // exit dialog flow.
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        with(host.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertTrue(userAgentString.endsWith("CommandoNativeUltra/1.0"))
        }
        // Both JavaScript names resolve to the same bridge object, so the page may call either.
        assertSame(host.bridge, host.page.getJavascriptInterface("AndroidBridge"))
        assertEquals(GAME_PAGE, host.page.lastLoadedUrl)
        assertTrue(activity.assets.list("")!!.contains("commando.html"))
    }

    @Test
    fun pageLoadPushesStoredStateThenReadyEventThenHook() {
        val host = GameHost()
        // Stores "major" as a raw JSON string via saveState and the number 42 via a payload
        // packet; both must appear in the pushed state.
        host.bridge.saveState("rank", "\"major\"")
        host.bridge.saveGameData("""{"payload":{"key":"score","value":42}}""")
        host.loadPage()
        // Takes the first three scripts evaluated after the load, in order: state push, ready
        // event, ready hook.
        val (state, ready, hook) = host.page.scripts
        // Cuts out the state literal between the assignment and the next "; ". The same literal
        // must then be passed to both apply and import calls.
        val literal = state.substringAfter("window.__COMMANDO_NATIVE_STATE__ = ").substringBefore("; ")
        assertEquals("major", JSONObject(literal).get("rank"))
        assertEquals(42, JSONObject(literal).get("score"))
        assertTrue(state.contains("commandoApplyNativeState($literal, {silent:true})"))
        assertTrue(state.contains("importCommandoState($literal)"))
        val detail = """{"bridge":"AndroidCommando","ttsReady":false,"reason":"page-loaded"}"""
        assertTrue(ready.contains("'commando:native-ready',{detail:$detail}"))
        assertTrue(hook.contains("window.onCommandoReady()"))
    }

    @Test
    fun onlyTheGamePageFinishingStartsTheHandshake() {
        val host = GameHost()
        // A non-game URL, even followed by engine readiness, produces no scripts. So the ready
        // event after TTS init also waits for the game page.
        host.loadPage("https://example.invalid/other.html")
        host.engineReady()
        assertTrue(host.page.scripts.isEmpty())
    }

    @Test
    fun mainFrameLoadErrorsAndConsoleMessagesAreLogged() {
        val host = GameHost()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "no such asset"
        }
        for (mainFrame in listOf(false, true)) {
            // The proxy answers every call with mainFrame, so isForMainFrame reports it. Only the
            // true case may log a failure.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
                mainFrame
            } as WebResourceRequest
            host.page.webViewClient.onReceivedError(host.webView, request, error)
        }
        val failures = ShadowLog.getLogsForTag("CommandoUltra").filter { it.msg.contains("load failed") }
        assertEquals(listOf("Game engine load failed: no such asset"), failures.map { it.msg })
        // The console hook consumes the message by returning true, and logs level, text, source
        // and line in one line.
        assertTrue(host.page.webChromeClient.onConsoleMessage(ConsoleMessage("boom", "game.js", 12, MessageLevel.ERROR)))
        assertEquals("[ERROR] boom (game.js:12)", ShadowLog.getLogsForTag("CommandoConsole").single().msg)
    }

    @Test
    fun rawStateIsStoredAndSurvivesRecreation() {
        val host = GameHost()
        host.bridge.saveState("checkpoint", "bridge-2")
        // A key never saved reads back as null, not an empty string.
        assertNull(host.bridge.loadState("never-saved"))
        host.controller.recreate()
        assertEquals("bridge-2", host.bridge.loadState("checkpoint"))
        // Values live in these shared preferences under the caller's key, which is why they
        // survive activity recreation.
        val store = host.activity.getSharedPreferences("commando_pro_core_v4", 0)
        assertEquals("bridge-2", store.getString("checkpoint", null))
    }

    @Test
    fun gameDataPacketsComeBackTyped() {
        val bridge = GameHost().bridge
        // Each JSON kind (object, array, number, boolean, string, null) round-trips with its type.
        // "null" keeps the key present with a JSON null.
        val values = listOf("""{"hp":3}""", "[1,2]", "7.5", "true", "\"Sgt. Rock\"", "null")
        values.forEachIndexed { i, value -> bridge.saveGameData("""{"payload":{"key":"k$i","value":$value}}""") }
        val loaded = JSONObject(bridge.loadGameData())
        assertEquals("""{"k0":{"hp":3},"k1":[1,2],"k2":7.5,"k3":true,"k4":"Sgt. Rock","k5":null}""", loaded.toString())
    }

    @Test
    fun storedStringsDecodeOnlyWhenTheWholeStringIsJson() {
        val bridge = GameHost().bridge
        bridge.saveState("number", "42")
        bridge.saveState("nothing", "null")
        bridge.saveState("text", "Mission complete: sector 7")
        bridge.saveState("empty", "")
        // "007" stays a string because leading zeros are not a valid JSON number. "NaN" stays a
        // string as well, while "42" becomes an integer.
        bridge.saveState("code", "007")
        bridge.saveState("ratio", "NaN")
        bridge.saveState("squad", "Squad #3")
        val loaded = JSONObject(bridge.loadGameData())
        assertEquals(42, loaded.get("number"))
        assertTrue(loaded.isNull("nothing") && loaded.has("nothing"))
        assertEquals("Mission complete: sector 7", loaded.get("text"))
        assertEquals("", loaded.get("empty"))
        assertEquals("007", loaded.get("code"))
        assertEquals("NaN", loaded.get("ratio"))
        assertEquals("Squad #3", loaded.get("squad"))
    }

    @Test
    fun packetsWithoutKeyOrValueOrShapeChangeNothing() {
        val bridge = GameHost().bridge
        // Rejected packets: a blank key, a missing value, no payload wrapper, and truncated JSON.
        // None of them writes anything, so the store stays "{}".
        bridge.saveGameData("""{"payload":{"key":"  ","value":1}}""")
        bridge.saveGameData("""{"payload":{"key":"ammo"}}""")
        bridge.saveGameData("""{"key":"ammo","value":1}""")
        bridge.saveGameData("""{"payload":{"key":"ammo","value":""")
        assertEquals("{}", bridge.loadGameData())
    }

    @Test
    fun webViewFollowsTheLifecycleAndDestroyLetsGo() {
        val host = GameHost()
        host.controller.pause()
        assertTrue(host.page.wasOnPauseCalled())
        host.controller.resume()
        assertTrue(host.page.wasOnResumeCalled())
        host.loadPage()
        host.engineReady()
        host.bridge.narrate("Hold position")
        val old = host.page
        // Recreating removes both interfaces from the old WebView and destroys it. Narration is
        // not stopped, because the engine belongs to the application.
        host.controller.recreate()
        assertNull(old.getJavascriptInterface("AndroidCommando"))
        assertNull(old.getJavascriptInterface("AndroidBridge"))
        assertTrue(old.wasDestroyCalled())
        assertFalse(shadowOf(host.tts).isStopped)
        old.scripts.clear()
        // Narration events after recreation must not reach the old page's WebView.
        host.bridge.narrate("Move out")
        host.idle()
        assertTrue(old.scripts.isEmpty())
        host.activity.finish()
        // Only a finishing activity's destroy stops speech.
        host.controller.pause().stop().destroy()
        assertTrue(shadowOf(host.tts).isStopped)
    }
}
