/*
 * Hosts the game page from the app's assets in a full-screen WebView and links it to the shared
 * narration engine and a SharedPreferences store. Page scripts call native code through one bridge
 * object, registered under two names, to save and load entries, request speech and ask to exit.
 * When the asset page finishes loading, every stored entry is pushed into the page as one JSON
 * object and a 'commando:native-ready' event follows. Narration callbacks from the engine become
 * 'commando:narration-state' events, and both kinds of event are dropped until the page has
 * loaded. A back press first tries the page's exitGame hook and otherwise shows a confirmation
 * dialog; exiting stops narration, asks the page to flush its state and then finishes the task
 * after a short delay.
 */
package com.cytefen.commando

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.SharedPreferences
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity(), NarrationEngine.Listener {

    private lateinit var preferences: SharedPreferences
    private lateinit var webView: WebView
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read from the application object on every access, so the activity never keeps its own
     * reference to the engine.
     */
    private val narrationEngine: NarrationEngine
        get() = (application as CommandoApplication).narrationEngine

    private var exitDialog: AlertDialog? = null
    /**
     * Set only by flushStateAndExit and never cleared; once true it blocks further back handling,
     * the dialog and repeat exits.
     */
    private var isExiting = false
    /**
     * Becomes true only in onPageFinished for the asset URL; until then both dispatch helpers
     * return early, so narration callbacks that come before that point are dropped, not queued.
     */
    private var isEngineReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failure here is logged and the activity stays open with the later steps skipped, which
        // is why other methods check ::webView.isInitialized before touching the view.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            volumeControlStream = android.media.AudioManager.STREAM_MUSIC

            enableImmersiveMode()
            setContentView(R.layout.activity_main)

            preferences = getSharedPreferences(PREFS_STORE_NAME, MODE_PRIVATE)
            webView = findViewById(R.id.gameWebView)

            initializeWebView()
            setupBackExit()
            narrationEngine.addListener(this)

            // Loading starts last, so the clients and both bridge names are already installed when
            // the page's scripts first run.
            loadGameEngine()
        } catch (e: Exception) {
            Log.e(TAG, "Critical system fault")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        // Remote inspection of page contents is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        val bridge = CommandoBridge()

        webView.apply {
            setBackgroundColor(Color.BLACK)
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            isHapticFeedbackEnabled = true
            // Consuming every long press stops the WebView from starting text selection or showing
            // a context menu over the game.
            setOnLongClickListener { true }
            isLongClickable = false

            // The same bridge instance is exposed under both names, so scripts using either name
            // reach the same preferences and engine; onDestroy removes both.
            addJavascriptInterface(bridge, BRIDGE_HANDLE)
            addJavascriptInterface(bridge, LEGACY_BRIDGE_HANDLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            userAgentString = "$userAgentString CommandoNativeUltra/1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Exact string comparison, so only the asset page itself, with no query or
                // fragment, marks the engine ready.
                if (url == ASSET_PATH) {
                    Log.i(TAG, "Game engine ready: $url")
                    isEngineReady = true
                    // Stored state is injected before the ready event and onCommandoReady, so
                    // handlers for either already find the saved values in place.
                    syncStoredStateToEngine()
                    dispatchNativeReady(reason = "page-loaded")
                    view?.evaluateJavascript(
                        "if (typeof window.onCommandoReady === 'function') window.onCommandoReady();",
                        null
                    )
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Failed subresources are ignored; only a failure of the page itself is logged.
                if (request?.isForMainFrame == true) {
                    Log.e(TAG, "Game engine load failed: ${error?.description}")
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "CommandoConsole",
                    "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} " +
                        "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                )
                // Returning true marks the message as handled, so only this tagged log line is
                // written for it.
                return true
            }
        }
    }

    private fun loadGameEngine() {
        try {
            webView.loadUrl(ASSET_PATH)
        } catch (e: Exception) {
            Log.e(TAG, "Engine deployment failure")
        }
    }

    /**
     * Builds the same object that loadGameData returns and hands it to the page as a global and to
     * the two optional hooks if they exist. The JSON text is spliced into the script as a literal,
     * so the page receives an object, not a string; for example a stored "score" of "42" arrives
     * as {"score":42}.
     */
    private fun syncStoredStateToEngine() {
        try {
            val state = JSONObject()
            preferences.all.forEach { (key, value) ->
                state.put(key, decodeStoredValue(value))
            }
            webView.evaluateJavascript(
                "window.__COMMANDO_NATIVE_STATE__ = $state; " +
                    "if (typeof window.commandoApplyNativeState === 'function') " +
                    "window.commandoApplyNativeState($state, {silent:true}); " +
                    "if (typeof window.importCommandoState === 'function') " +
                    "window.importCommandoState($state);",
                null
            )
        } catch (e: Exception) {
            Log.e(TAG, "State sync error")
        }
    }

    private fun dispatchNativeReady(reason: String) {
        // The lateinit check covers onNarrationEngineReady firing after onCreate failed before
        // webView was assigned.
        if (!isEngineReady || !::webView.isInitialized) return
        // ttsReady is read when the event is sent, so the page-load event may carry false and a
        // later 'tts-ready' event then carries true.
        val detail = JSONObject()
            .put("bridge", BRIDGE_HANDLE)
            .put("ttsReady", narrationEngine.isReady)
            .put("reason", reason)
        // The detail is also kept in a global, so scripts that attach after the event can still
        // read it, and the event is sent on both window and document.
        webView.evaluateJavascript(
            "window.__COMMANDO_NATIVE_READY__ = $detail;" +
                "window.dispatchEvent(new CustomEvent('commando:native-ready',{detail:$detail}));" +
                "document.dispatchEvent(new CustomEvent('commando:native-ready',{detail:$detail}));",
            null
        )
    }

    private fun dispatchNarrationState(state: String, utteranceId: String?) {
        if (!isEngineReady || !::webView.isInitialized) return
        // A missing utteranceId becomes JSON null, so the page always finds the key.
        val detail = JSONObject().put("state", state).put("utteranceId", utteranceId ?: JSONObject.NULL)
        // Engine callbacks may arrive on another thread, and WebView calls must run on the UI
        // thread.
        runOnUiThread {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('commando:narration-state',{detail:$detail}));",
                null
            )
        }
    }

    /**
     * Metadata is applied first and a JSON packet in the text second, so the text packet wins on
     * overlap. Example: text {"text":"Go","rate":1.2} with no metadata gives "Go", volume 1.0,
     * rate 1.2, pitch 0.78. Unparseable JSON changes nothing, so braced text that fails to parse
     * is spoken as written.
     */
    private fun buildNarrationRequest(text: String, metadataJson: String?): NarrationRequest {
        var spokenText = text.trim()
        var volume = 1.0f
        var rate = 0.90f
        var pitch = 0.78f

        fun applyPacket(packet: JSONObject) {
            spokenText = packet.optString("text", spokenText).trim()
            volume = packet.optDouble("volume", volume.toDouble()).toFloat()
            rate = packet.optDouble("rate", rate.toDouble()).toFloat()
            pitch = packet.optDouble("pitch", pitch.toDouble()).toFloat()
        }

        // Voice settings may come from the metadata or from text that is itself a JSON packet.
        metadataJson?.let { runCatching { applyPacket(JSONObject(it)) } }
        if (spokenText.startsWith("{") && spokenText.endsWith("}")) {
            runCatching { applyPacket(JSONObject(spokenText)) }
        }

        return NarrationRequest(spokenText, volume, rate, pitch)
    }

    private fun setupBackExit() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackExit()
            }
        })
    }

    /**
     * The script's result comes back as JSON text, so "true" means the page's own exit hook was
     * found and called; false, null or anything else opens the native dialog.
     */
    private fun handleBackExit() {
        if (isExiting || isFinishing || isDestroyed) return

        webView.evaluateJavascript(
            "(function(){if(typeof window.exitGame==='function'){window.exitGame();return true;}return false;})()"
        ) { result ->
            if (result != "true") runOnUiThread { showExitConfirmation() }
        }
    }

    private fun showExitConfirmation() {
        // Repeated back presses while the dialog is up do not stack a second dialog.
        if (exitDialog?.isShowing == true || isExiting) return
        try {
            exitDialog = AlertDialog.Builder(
                this,
                R.style.DarkNativeDialog
            ).setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_confirm) { _, _ -> flushStateAndExit() }
                .setNegativeButton(R.string.exit_dialog_cancel, null)
                .setOnDismissListener { enableImmersiveMode() }
                .create()
            exitDialog?.show()
        } catch (e: Exception) {
            Log.e(TAG, "Exit UI fault")
            // If the dialog cannot be built, the app exits at once without asking.
            flushStateAndExit()
        }
    }

    private fun flushStateAndExit() {
        if (isExiting) return
        isExiting = true
        // Speech stops before the page is told to flush, so narration does not run on during
        // shutdown.
        narrationEngine.stop()
        Log.i(TAG, "Saving mission profile and terminating game")
        webView.evaluateJavascript(
            "if(typeof window.commandoFlushState==='function')window.commandoFlushState('exit');" +
                "if(typeof window.onCommandoExit==='function')window.onCommandoExit();",
            null
        )
        // The delay gives the page's flush script time to run before the task is removed;
        // onDestroy cancels this if the activity goes away first.
        mainHandler.postDelayed({
            if (!isFinishing && !isDestroyed) finishAndRemoveTask()
        }, EXIT_FLUSH_DELAY_MILLIS)
    }

    @Suppress("DEPRECATION")
    private fun enableImmersiveMode() {
        try {
            // Android 11 and later hide the bars through the insets controller; older versions use
            // the deprecated visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // A swipe shows the bars for a short time without leaving immersive mode.
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } catch (error: Exception) {
            Log.w(TAG, "Immersive mode configuration failed", error)
        }
    }

    override fun onNarrationEngineReady() {
        // The engine may report readiness off the main thread, so the dispatch hops to the UI
        // thread.
        runOnUiThread { dispatchNativeReady("tts-ready") }
    }

    override fun onNarrationStarted(utteranceId: String) {
        dispatchNarrationState("started", utteranceId)
    }

    override fun onNarrationFinished(utteranceId: String) {
        dispatchNarrationState("finished", utteranceId)
    }

    override fun onNarrationError(utteranceId: String?) {
        dispatchNarrationState("error", utteranceId)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returning after a dialog, notification shade or app switch reapplies full screen.
        if (hasFocus) enableImmersiveMode()
    }

    override fun onResume() {
        super.onResume()
        // The WebView is resumed and paused with the activity; the guard covers an onCreate that
        // failed before webView was set.
        if (::webView.isInitialized) webView.onResume()
        enableImmersiveMode()
    }

    override fun onPause() {
        if (::webView.isInitialized) webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops the pending delayed finish and anything else posted to this handler.
        mainHandler.removeCallbacksAndMessages(null)
        exitDialog?.dismiss()
        exitDialog = null
        narrationEngine.removeListener(this)

        // Speech stops only when the activity is really finishing, not when it is recreated, since
        // the engine belongs to the application.
        if (isFinishing) narrationEngine.stop()

        if (::webView.isInitialized) {
            webView.removeJavascriptInterface(BRIDGE_HANDLE)
            webView.removeJavascriptInterface(LEGACY_BRIDGE_HANDLE)
            webView.stopLoading()
            webView.webChromeClient = null
            // A plain client replaces the custom one, so the onPageFinished logic can no longer
            // run against this activity.
            webView.webViewClient = WebViewClient()
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Numbers and booleans are stored as their JSON text and strings verbatim, so the string
     * "true" and the boolean true are stored alike and both come back from decodeStoredValue as
     * the boolean true.
     */
    private fun encodeStoredValue(value: Any?): String =
        when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject, is JSONArray -> value.toString()
            is String -> value
            else -> value.toString()
        }

    // Stored strings that hold JSON come back parsed; anything else is returned unchanged.
    // Only JSON's own forms are decoded, and only when one value fills the whole string: the tokener
    // also reads bare words ("Squad #3" as "Squad", skipping "#3" as a comment) and loose literals
    // ("007" as 7, "NaN" as a number that JSONObject refuses).
    private fun decodeStoredValue(value: Any?): Any? =
        (value as? String)?.takeIf { it.trim().matches(JSON_FORM) }?.let { raw ->
            runCatching { JSONTokener(raw).run { nextValue().also { while (more()) check(next().isWhitespace()) } } }
                .getOrElse { raw }
        } ?: value

    /**
     * WebView calls these methods on a background thread, so narration and exit calls hop to the
     * UI thread, while preference reads and writes run directly.
     */
    inner class CommandoBridge {
        @JavascriptInterface
        fun saveState(key: String, value: String) {
            // The value is stored as given, with no encoding; loadState returns null for a missing
            // key.
            preferences.edit().putString(key, value).apply()
        }

        @JavascriptInterface
        fun loadState(key: String): String? = preferences.getString(key, null)

        @JavascriptInterface
        fun saveGameData(serializedPacket: String) {
            try {
                // Expects {"payload":{"key":...,"value":...}}; a missing payload, a blank key or
                // an absent value is ignored. Example: key "rank" with value {"lvl":2} stores the
                // text {"lvl":2}, which loadGameData returns as an object.
                val payload = JSONObject(serializedPacket).optJSONObject("payload") ?: return
                val key = payload.optString("key")
                if (key.isBlank() || !payload.has("value")) return
                val storedValue = encodeStoredValue(payload.opt("value"))
                preferences.edit().putString(key, storedValue).apply()
            } catch (error: Exception) {
                Log.w(TAG, "Ignoring malformed native save packet", error)
            }
        }

        @JavascriptInterface
        fun loadGameData(): String {
            val state = JSONObject()
            preferences.all.forEach { (key, value) ->
                state.put(key, decodeStoredValue(value))
            }
            return state.toString()
        }

        @JavascriptInterface
        fun speakMissionBriefing(text: String, metadataJson: String) {
            runOnUiThread { narrationEngine.speak(buildNarrationRequest(text, metadataJson)) }
        }

        @JavascriptInterface
        fun narrate(text: String) {
            runOnUiThread { narrationEngine.speak(buildNarrationRequest(text, null)) }
        }

        @JavascriptInterface
        fun stopNarration() = runOnUiThread { narrationEngine.stop() }

        @JavascriptInterface
        fun closeApp() = runOnUiThread { flushStateAndExit() }

        @JavascriptInterface
        fun exitGame() = runOnUiThread { flushStateAndExit() }
    }

    companion object {
        private const val BRIDGE_HANDLE = "AndroidCommando"
        private const val LEGACY_BRIDGE_HANDLE = "AndroidBridge"
        private const val ASSET_PATH = "file:///android_asset/commando.html"
        private const val PREFS_STORE_NAME = "commando_pro_core_v4"
        /**
         * Milliseconds between asking the page to flush and finishing the task.
         */
        private const val EXIT_FLUSH_DELAY_MILLIS = 180L
        private const val TAG = "CommandoUltra"
        /**
         * Matched against the whole trimmed string: a leading brace, bracket or double quote, the
         * three literals, or a strict JSON number, so "+1" and "1." fail and stay strings.
         */
        private val JSON_FORM = Regex("""[{\["][\s\S]*|true|false|null|-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")
    }
}
