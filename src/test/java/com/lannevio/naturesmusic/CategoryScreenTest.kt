/*
 * Drives MainActivity's category pages through Compose test actions under Robolectric, then checks
 * the shared mixer engine and the shadowed MediaPlayer instances it holds. Each test opens a
 * category from the main menu, taps rows by button label and position, and asserts player state,
 * volume and looping along with the engine's per-track status. Timed behaviour is driven by idling
 * the main looper for a set number of virtual seconds. This also delivers the shadow players'
 * completion events, so clip ends and delayed restarts happen in a fixed order.
 */
package com.lannevio.naturesmusic

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.lannevio.naturesmusic.playback.PlayStatus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

/** The category mixer page as MainActivity shows it, over the real MixerEngine and MediaPlayer host. */
@RunWith(RobolectricTestRunner::class)
class CategoryScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read through a getter each time, so it always returns the engine of the application instance
     * Robolectric set up for the current test.
     */
    private val engine get() = NaturesMusicApplication.instance.mixerEngine

    @Before
    fun knownMedia() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    private fun open(category: String) = compose.onNodeWithText(category).performClick()

    /**
     * Several rows share the same button label, so the index picks one in the order the nodes are
     * found. Waiting for idle lets the engine handle the click before the caller asserts.
     */
    private fun tapRow(label: String, index: Int) {
        compose.onAllNodesWithText(label)[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun advance(seconds: Long) {
        // Runs main-looper work posted within the given number of virtual seconds, including
        // delayed restarts and player completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /**
     * Null when the engine has no entry for the id.
     */
    private fun status(id: String) = engine.tracks.value[id]?.status

    @Test
    fun playButtonStartsAndStopsAPlayerAtTheRowsVolume() {
        open("Lake")
        tapRow("Play", 1) // Loons
        val player = engine.players.getValue("loons")
        assertEquals(State.STARTED, shadowOf(player).state)
        // A newly started row plays at half volume.
        assertEquals(0.5f, shadowOf(player).leftVolume)
        tapRow("Stop", 0)
        // Stopping releases the player, which the shadow reports as END.
        assertEquals(State.END, shadowOf(player).state)
        assertEquals(PlayStatus.Stopped, status("loons"))
        // No row in this category is left playing.
        compose.onAllNodesWithText("Stop").assertCountEquals(0)
    }

    @Test
    fun volumeSliderSetsThePlayerAndTheLabel() {
        open("Ocean")
        tapRow("Play", 0) // Waves A
        // Takes the first node exposing SetProgress, the first slider on the page, and sets it to
        // 0.25. The label then reads 25%.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.waitForIdle()
        assertEquals(0.25f, shadowOf(engine.players.getValue("waves_a")).leftVolume)
        compose.onNodeWithText("Volume: 25%").assertExists()
    }

    @Test
    fun delayedTrackPlaysAnotherClipAfterItsDelayUntilStopped() {
        open("Lake")
        tapRow("Play", 1) // Loons, 15 s between clips
        val first = engine.players.getValue("loons")
        // A track with a delay plays each clip once rather than looping.
        assertTrue(!first.isLooping)
        advance(1) // the clip completes
        assertEquals(State.END, shadowOf(first).state)
        advance(14)
        // At 15 s, one second of clip plus 14 of waiting, the old player is gone and no new one
        // exists yet.
        assertNull(engine.players["loons"])
        advance(1)
        // At 16 s, 15 s after completion, a fresh player has been created.
        val second = engine.players.getValue("loons")
        assertNotSame(first, second)
        assertEquals(State.STARTED, shadowOf(second).state)
        advance(1) // completes again, the next clip is pending
        tapRow("Stop", 0)
        // Running the full delay after stopping shows that the pending restart never fires.
        advance(15)
        assertNull(engine.players["loons"])
        assertEquals(PlayStatus.Stopped, status("loons"))
    }

    @Test
    fun defaultSettingPlaysExactlyTheDefaultTracks() {
        open("Lake")
        tapRow("Play", 2) // Frogs, not in the default mix
        compose.onNodeWithText("Default setting").performClick()
        compose.waitForIdle()
        // Frogs, started earlier, is dropped, so only the three default tracks remain.
        assertEquals(setOf("waves_d", "loons", "crickets_a"), engine.playingIds().toSet())
        assertEquals(0.6f, shadowOf(engine.players.getValue("waves_d")).leftVolume)
        assertTrue(engine.players.getValue("crickets_a").isLooping)
        compose.onNodeWithText("Main menu").performClick()
        compose.onNodeWithText("Extra").performClick()
        // The Extra category offers no default setting.
        compose.onNodeWithText("Default setting").assertDoesNotExist()
    }

    @Test
    fun stopAllStopsThisCategoryOnlyAndTheNoticeFollowsOtherCategories() {
        val notice = "Sounds from other categories are playing in your mix."
        open("Ocean")
        tapRow("Play", 0) // Waves A
        compose.onNodeWithText("Main menu").performClick()
        open("Lake")
        // The notice appears because an Ocean track is still playing.
        compose.onNodeWithText(notice).assertExists()
        tapRow("Play", 0) // Waves D
        compose.onNodeWithText("Stop all sounds").performClick()
        compose.waitForIdle()
        assertEquals(PlayStatus.Stopped, status("waves_d"))
        assertEquals(PlayStatus.Playing, status("waves_a"))
        // Stopping the last track from another category hides the notice.
        compose.runOnUiThread { engine.stop("waves_a") }
        compose.onNodeWithText(notice).assertDoesNotExist()
    }

    @Test
    fun clipThatCannotOpenShowsTheErrorAndTryAgain() {
        // With no media info for any source, opening a clip fails.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        open("River")
        tapRow("Play", 0)
        assertEquals(PlayStatus.Error, status("river_a"))
        compose.onNodeWithText("Couldn't start this sound").assertExists()
        compose.onNodeWithText("Try again").assertExists()
    }

    @Test
    fun helpOpensAndCloses() {
        open("Storm")
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Sound page help").assertExists()
        compose.onNodeWithText("Return").performScrollTo().performClick()
        compose.onNodeWithText("Sound page help").assertDoesNotExist()
    }
}
