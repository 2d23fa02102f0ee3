/*
 * Drives the real MainActivity under Robolectric. Taps go through Compose test APIs, while
 * AlarmManager, NotificationManager and MediaPlayer are Robolectric shadows that the test inspects
 * or fires by hand. Each test opens the alarm page from the main menu, sometimes with tracks
 * already playing. It then checks the scheduled trigger time, the stored AlarmSettings, track
 * status and visible text. Wheel input is simulated by setting the NumberPicker views directly,
 * and alarms fire on demand, so no real time passes.
 */
package com.lannevio.naturesmusic

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lannevio.naturesmusic.alarm.AlarmPhase
import com.lannevio.naturesmusic.alarm.AlarmStore
import com.lannevio.naturesmusic.playback.PlayStatus
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The alarm page as MainActivity shows it, over the real controller, AlarmManager and notifications. */
@RunWith(RobolectricTestRunner::class)
class AlarmScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters rather than stored values, so each read sees the instance and state of
     * that moment.
     */
    private val app get() = NaturesMusicApplication.instance
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val phase get() = app.alarmStore.settings.value.phase

    /**
     * Gives every clip a 1000 ms duration and no preparation delay, so MediaPlayer.create returns
     * a player under Robolectric.
     */
    @Before
    fun knownMedia() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    private fun openAlarmPage(vararg playing: String) {
        // Started on the UI thread because the mixer's handler and players belong to the main
        // looper.
        compose.runOnUiThread { app.mixerEngine.startAll(playing.toList()) }
        compose.onNodeWithText("Alarm").performClick()
    }

    /**
     * Null for a track the mixer has never touched.
     */
    private fun status(id: String) = app.mixerEngine.tracks.value[id]?.status

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * A depth-first walk of the view tree, so the list follows the wheels' layout order.
     */
    private fun pickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Sets each wheel (day, hour, minute, AM/PM) and fires the change listener as a scroll does. */
    private fun turnWheels(vararg values: Int) {
        compose.waitForIdle()
        compose.runOnUiThread {
            val wheels = pickers(compose.activity.window.decorView)
            // Four wheels in 12-hour mode and three in 24-hour mode, as the callers pass.
            assertEquals(values.size, wheels.size)
            wheels.zip(values.toList()).forEach { (wheel, value) -> wheel.value = value }
            // Setting value does not notify a NumberPicker's listener, so one change event is sent
            // by hand from the hour wheel, with 0 as the old value.
            shadowOf(wheels[1]).onValueChangeListener.onValueChange(wheels[1], 0, values[1])
        }
        compose.waitForIdle()
    }

    /**
     * Seconds and milliseconds are zeroed, so the result can equal the scheduled trigger time
     * exactly.
     */
    private fun at(daysAhead: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun fire() {
        // Fires the earliest scheduled alarm; idling the main looper then delivers its broadcast
        // to AlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun clockShowsNowAndAnEmptyMixSetsNothing() {
        // The time is formatted before and after opening, so the check passes even if the minute
        // turns over in between.
        val before = AlarmStore.formatDateTime(Date())
        openAlarmPage()
        val shown = listOf(before, AlarmStore.formatDateTime(Date())).count {
            compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(shown > 0)
        tap("Set alarm")
        compose.onNodeWithText("Start a sound first: the alarm wakes you with what is playing.").assertExists()
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(AlarmPhase.Idle, phase)
    }

    @Test
    fun setAlarmSchedulesTheWheelTimeIn12And24HourMode() {
        openAlarmPage("loons")
        // Day value 2 stands for tomorrow and 1 for today, as the expected at() times show.
        turnWheels(2, 7, 5, 0) // tomorrow, 7:05 AM
        tap("Set alarm")
        val morning = at(1, 7, 5)
        assertEquals(morning.timeInMillis, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        compose.onNodeWithText(AlarmStore.formatDateTime(morning.time)).assertExists()
        assertEquals(setOf("loons"), app.alarmStore.settings.value.mix)
        // A fresh AlarmStore reads the same preferences file, so this equality shows that every
        // field was saved.
        assertEquals(app.alarmStore.settings.value, AlarmStore(app).settings.value)
        // Setting the alarm leaves the chosen mix playing.
        assertEquals(PlayStatus.Playing, status("loons"))

        tap("Main menu")
        // Switching the system clock to 24-hour between visits makes the reopened page show three
        // wheels.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        tap("Alarm")
        turnWheels(1, 18, 30) // today, 18:30
        tap("Set alarm")
        assertEquals(at(0, 18, 30).timeInMillis, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun ringsSnoozesAndStopsFromTheNotificationOrThePill() {
        openAlarmPage("waves_a")
        tap("Set alarm")
        // Stopped before firing, so that ring itself must start the mix.
        compose.runOnUiThread { app.mixerEngine.stop("waves_a") }
        fire()
        assertEquals(PlayStatus.Playing, status("waves_a"))
        compose.onNodeWithText("Alarm active").assertExists()
        val notification = notifications.allNotifications.single()
        assertEquals("Wake up", notification.extras.getString(Notification.EXTRA_TITLE))

        val before = System.currentTimeMillis()
        tap("Snooze")
        assertEquals(PlayStatus.Stopped, status("waves_a"))
        compose.onNodeWithText("Snoozed").assertExists()
        // Snooze uses the default 5 minutes, so the trigger time minus 300000 ms falls between the
        // clock readings taken before and after the tap.
        val snoozeAt = alarms.peekNextScheduledAlarm()!!.triggerAtMs - 5 * 60_000L
        assertTrue(snoozeAt in before..System.currentTimeMillis())

        notification.actions[0].actionIntent.send() // while snoozed: the snooze alarm is cancelled
        shadowOf(Looper.getMainLooper()).idle()
        // alarmStop in the Snoozed phase stops no track, but snooze has already left waves_a
        // Stopped.
        assertStopped()

        // Restarted so that setAlarm has a mix for the second round, which ends from the page's
        // pill instead of the notification.
        compose.runOnUiThread { app.mixerEngine.toggle("waves_a") }
        tap("Set alarm")
        fire()
        tap("Alarm active")
        assertStopped()
    }

    /**
     * Checks every trace of the alarm at once: phase, schedule, playback, notifications and the
     * page's idle state.
     */
    private fun assertStopped() {
        compose.waitForIdle()
        assertEquals(AlarmPhase.Idle, phase)
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(PlayStatus.Stopped, status("waves_a"))
        assertTrue(notifications.allNotifications.isEmpty())
        compose.onAllNodesWithText("Alarm").assertCountEquals(2) // the title and the idle pill
    }

    @Test
    fun snoozeMinutesStayWithinBoundsAndSnoozeActsOnlyWhileRinging() {
        openAlarmPage("waves_a")
        tap("+")
        compose.onNodeWithText("6 minutes").assertExists()
        // One + from the default 5 gives 6. Five decrement taps reach 1, and the sixth, which
        // would give 0, is clamped back to 1.
        repeat(6) { tap("\u2212") }
        compose.onNodeWithText("1 minutes").assertExists()
        // 70 bumps from 1 would reach 71; the store caps it at 60.
        compose.runOnUiThread { repeat(70) { app.alarmController.bumpSnooze(true) } }
        compose.onNodeWithText("60 minutes").assertExists()
        // Snooze is ignored while Idle: nothing is scheduled and the mix keeps playing.
        tap("Snooze")
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(PlayStatus.Playing, status("waves_a"))
    }

    @Test
    fun helpOpensAndCloses() {
        openAlarmPage()
        tap("?")
        compose.onNodeWithText("Alarm help").assertExists()
        // The Return pill sits below the help texts, so it is scrolled into view before the click.
        compose.onNodeWithText("Return").performScrollTo().performClick()
        compose.onNodeWithText("Alarm help").assertDoesNotExist()
    }
}
