/*
 * Wraps one TextToSpeech instance so callers can queue a NarrationRequest and hear back through
 * Listener callbacks. Readiness comes from the engine's init callback, which flips isReady and
 * notifies listeners. Each later speak call tags its utterance with a fresh id, and the progress
 * listener installed in init relays that id on start, done and error. Until readiness arrives,
 * speak only reports an error and speaks nothing.
 */
package com.cytefen.commando

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * Speaks narration through Android's TextToSpeech and reports the engine becoming ready and each
 * utterance's start, finish and error to its listeners.
 */
class NarrationEngine(context: Context) {

    interface Listener {
        fun onNarrationEngineReady()
        fun onNarrationStarted(utteranceId: String)
        fun onNarrationFinished(utteranceId: String)
        fun onNarrationError(utteranceId: String?)
    }

    /**
     * A copy-on-write set lets listeners be added or removed while a TTS callback is iterating,
     * because each loop walks a snapshot. Adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Gives each utterance a unique, increasing id within this engine: the first speak uses
     * "narration-1", the next "narration-2".
     */
    private val utteranceCounter = AtomicLong()

    /**
     * Volatile so that a write from the init callback is visible to speak on any thread.
     */
    @Volatile
    var isReady = false
        private set

    /**
     * Only SUCCESS marks the engine ready. On any other status isReady stays false, no listener
     * hears anything, and every speak ends in onNarrationError(null).
     */
    private val textToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            isReady = true
            listeners.forEach { it.onNarrationEngineReady() }
        }
    }

    /**
     * This runs after the textToSpeech initializer, so the progress listener is attached to an
     * existing engine before any utterance can be spoken.
     */
    init {
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                listeners.forEach { it.onNarrationStarted(utteranceId) }
            }

            override fun onDone(utteranceId: String) {
                listeners.forEach { it.onNarrationFinished(utteranceId) }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                listeners.forEach { it.onNarrationError(utteranceId) }
            }
        })
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Speaks the request in place of whatever is being spoken. */
    fun speak(request: NarrationRequest) {
        // Before initialisation no utterance exists, so the error carries no id.
        if (!isReady) {
            listeners.forEach { it.onNarrationError(null) }
            return
        }
        val utteranceId = "narration-${utteranceCounter.incrementAndGet()}"
        // Rate and pitch are engine-wide settings, so they are set again before every utterance to
        // match the request rather than the previous one.
        textToSpeech.setSpeechRate(request.rate)
        textToSpeech.setPitch(request.pitch)
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, request.volume) }
        // QUEUE_FLUSH drops anything queued or playing. A non-SUCCESS return is reported with the
        // id that was just minted.
        if (textToSpeech.speak(request.text, TextToSpeech.QUEUE_FLUSH, params, utteranceId) != TextToSpeech.SUCCESS) {
            listeners.forEach { it.onNarrationError(utteranceId) }
        }
    }

    fun stop() {
        textToSpeech.stop()
    }
}
