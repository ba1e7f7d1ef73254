/*
 * Test harness that starts MainActivity under Robolectric and reaches its WebView, bridge and
 * TextToSpeech. The shadow WebView records every evaluated script, so tests can read what the page
 * was told, in order. Helpers stand in for the page finishing, the engine initialising and time
 * passing on the main looper.
 */
package com.cytefen.commando

import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

const val GAME_PAGE = "file:///android_asset/commando.html"

/** Robolectric's WebView that also keeps every script evaluated, in order (robolectric.properties). */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as Robolectric starts it from the manifest, seen from the page's side. */
class GameHost {
    /**
     * setup() takes the activity through create, start and resume.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These are getters rather than stored values, so after controller.recreate() they resolve to
     * the new activity and its views.
     */
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.gameWebView)
    val page: ScriptRecordingWebView get() = Shadow.extract(webView)
    val bridge get() = page.getJavascriptInterface("AndroidCommando") as MainActivity.CommandoBridge
    val tts: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /**
     * Calls the client's onPageFinished directly, with no real page load.
     */
    fun loadPage(url: String = GAME_PAGE) = page.webViewClient.onPageFinished(webView, url)

    /**
     * Fires the captured init listener with SUCCESS, as the platform engine would once ready.
     */
    fun engineReady() = Shadow.extract<ShadowTextToSpeech>(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

    /**
     * Advances the main looper's clock by millis and runs every task due by then; with 0 it runs
     * only tasks already due.
     */
    fun idle(millis: Long = 0) = ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis))

    /** The rate and pitch TextToSpeech was set to, in hundredths as it keeps them. */
    fun voice(): Pair<Int, Int> = ReflectionHelpers.getField<android.os.Bundle>(tts, "mParams").let {
        it.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) to it.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH)
    }
}
