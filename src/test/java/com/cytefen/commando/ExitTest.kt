/*
 * Drives the two ways out of the game: the back button and the bridge's exit calls. A back press
 * first probes the page for exitGame. When the page has none, a native dialog appears, and
 * confirming it stops narration, flushes state once, calls onCommandoExit and finishes only after
 * a delay.
 */
package com.cytefen.commando

import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExitTest {

    /**
     * JUnit builds a new test instance per method, so each test gets its own freshly started
     * activity.
     */
    private val host = GameHost()

    /** Presses back and answers the page's exitGame probe as the WebView would. */
    private fun pressBack(pageHasExitGame: Boolean): Dialog? {
        host.activity.onBackPressedDispatcher.onBackPressed()
        // Answers the pending probe with the JavaScript result string "true" or "false", and idle
        // then runs whatever that answer posts.
        host.page.lastEvaluatedJavascriptCallback.onReceiveValue(pageHasExitGame.toString())
        host.idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Counts exit flushes across all recorded scripts, so repeated exit paths show up as more than
     * one.
     */
    private fun flushes() = host.page.scripts.count { it.contains("window.commandoFlushState('exit')") }

    @Test
    fun confirmingTheDialogStopsNarrationFlushesAndFinishes() {
        host.engineReady()
        host.bridge.narrate("Hold position")
        val dialog = pressBack(pageHasExitGame = false) as AlertDialog
        assertTrue(dialog.isShowing)
        val text = { id: Int -> dialog.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Leave the mission?", text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Your progress is saved before the game closes.", text(android.R.id.message))
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(shadowOf(host.tts).isStopped)
        assertTrue(host.page.lastEvaluatedJavascript.contains("window.onCommandoExit()"))
        assertEquals(1, flushes())
        // Finishing waits on the main looper. It has not happened right after the click, but has
        // happened once 180 ms of looper time pass.
        assertFalse(host.activity.isFinishing)
        host.idle(180)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun cancellingClosesTheDialogAndStays() {
        val dialog = pressBack(pageHasExitGame = false) as AlertDialog
        // A second back press while the dialog is up must not stack another dialog.
        pressBack(pageHasExitGame = false)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Advances well past the 180 ms finish delay to show that cancelling leaves no delayed
        // finish pending.
        host.idle(1000)
        assertFalse(dialog.isShowing)
        assertFalse(host.activity.isFinishing)
        assertEquals(0, flushes())
    }

    @Test
    fun aPageWithExitGameGetsNoNativeDialog() {
        assertNull(pressBack(pageHasExitGame = true))
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun bridgeExitRunsTheExitSequenceOnce() {
        // Calling closeApp and then exitGame enters the exit sequence twice, yet only one flush is
        // recorded.
        host.bridge.closeApp()
        host.bridge.exitGame()
        assertEquals(1, flushes())
        host.idle(180)
        assertTrue(host.activity.isFinishing)
    }
}
