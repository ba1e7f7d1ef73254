/*
 * Exercises narration from the page's side: bridge calls turn text and optional JSON voice packets
 * into TextToSpeech calls. Engine progress comes back to the page as narration-state events
 * carrying the utterance id. Defaults apply whenever a packet gives no value or cannot be parsed.
 */
package com.cytefen.commando

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NarrationTest {

    private val host = GameHost()

    /**
     * Reads the volume from the parameter bundle of the most recent speak call.
     */
    private fun spokenVolume() = ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME)

    @Test
    fun bridgeNarrationSpeaksAndReportsToThePage() {
        host.loadPage()
        host.engineReady()
        assertTrue(host.page.lastEvaluatedJavascript.contains(""""ttsReady":true,"reason":"tts-ready""""))
        host.bridge.speakMissionBriefing("Move out", """{"volume":0.5,"rate":1.1}""")
        assertEquals("Move out", shadowOf(host.tts).lastSpokenText)
        assertEquals(0.5f, spokenVolume())
        // The rate of 1.1 comes from the packet (110); pitch keeps its default of 0.78 (78).
        assertEquals(110 to 78, host.voice())
        host.page.scripts.clear()
        // Idling delivers the shadow engine's start and done callbacks, which become two page
        // events carrying the same id.
        host.idle()
        val (started, finished) = host.page.scripts
        val id = Regex(""""utteranceId":"([^"]+)"""").find(started)!!.groupValues[1]
        assertTrue(started.contains("""'commando:narration-state',{detail:{"state":"started","utteranceId":"$id"}}"""))
        assertTrue(finished.contains(""""state":"finished","utteranceId":"$id""""))
        host.bridge.narrate("Hold position")
        assertEquals("Hold position", shadowOf(host.tts).lastSpokenText)
        host.bridge.stopNarration()
        assertTrue(shadowOf(host.tts).isStopped)
    }

    @Test
    fun packetsOverrideTheDefaultVoiceInOrder() {
        host.engineReady()
        host.bridge.narrate(" Contact ")
        // Surrounding spaces are trimmed. With no packet, the defaults are volume 1.0, rate 0.9
        // and pitch 0.78.
        assertEquals("Contact", shadowOf(host.tts).lastSpokenText)
        assertEquals(1.0f, spokenVolume())
        assertEquals(90 to 78, host.voice())

        host.bridge.speakMissionBriefing("""{"text":"Go","pitch":1}""", """{"rate":1.2,"pitch":0.5}""")
        assertEquals("Go", shadowOf(host.tts).lastSpokenText)
        // The rate of 1.2 comes from the options. Pitch 1 from the text packet beats 0.5 from the
        // options, giving 120 to 100.
        assertEquals(120 to 100, host.voice())

        host.bridge.narrate("""{"volume":0.3}""")
        // narrate speaks the JSON text verbatim, yet the volume of 0.3 still applies.
        assertEquals("""{"volume":0.3}""", shadowOf(host.tts).lastSpokenText)
        assertEquals(0.3f, spokenVolume())

        host.bridge.speakMissionBriefing("{oops}", "not json")
        assertEquals("{oops}", shadowOf(host.tts).lastSpokenText)
        // Unparseable text and options leave the text as-is, and the voice returns to 90 to 78
        // instead of keeping the previous request's settings.
        assertEquals(90 to 78, host.voice())
    }

    @Test
    fun narrationBeforeTheEngineIsReadyIsAnError() {
        host.loadPage()
        // Before the engine is ready nothing is spoken, and the page gets an error state whose id
        // is null.
        host.bridge.narrate("Too soon")
        assertNull(shadowOf(host.tts).lastSpokenText)
        assertTrue(host.page.lastEvaluatedJavascript.contains("""{"state":"error","utteranceId":null}"""))
    }
}
