/*
 * Moves the alarm through its phases, keeping AlarmManager, the notification, the mixer and
 * AlarmStore in step. setAlarm copies the ids of the playing tracks into the store and schedules
 * an alarm-clock broadcast. AlarmReceiver turns that broadcast into ring, which replays the mix
 * and posts a notification whose action broadcasts stop. snooze and alarmStop reuse the same
 * scheduled PendingIntent, so a new schedule replaces the old one and a cancel removes it.
 */
package com.lannevio.naturesmusic.alarm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lannevio.naturesmusic.MainActivity
import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.playback.MixerEngine
import java.util.Calendar

/** Sets, rings, snoozes and stops the alarm, which wakes you with the mix playing when it was set. */
class AlarmController(private val context: Context, private val store: AlarmStore, private val engine: MixerEngine) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Request code 0 with no action is the scheduled alarm, and 1 with an action is the stop
     * button. alarmStop builds the code-0 intent again so that it matches, and cancels, the one
     * that schedule set.
     */
    private fun broadcast(action: String?) = PendingIntent.getBroadcast(
        context, if (action == null) 0 else 1,
        Intent(context, AlarmReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun openApp() =
        PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

    /**
     * The show intent opens MainActivity when the user taps the system's alarm-clock indicator.
     */
    private fun schedule(time: Long) =
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(time, openApp()), broadcast(null))

    /** Returns false, changing nothing, when no track plays: the alarm would have no mix. */
    fun setAlarm(time: Calendar): Boolean {
        val mix = engine.playingIds()
        if (mix.isEmpty()) return false
        schedule(time.timeInMillis)
        store.update { it.copy(phase = AlarmPhase.Armed, alarmTime = time.timeInMillis, mix = mix.toSet()) }
        return true
    }

    fun ring() {
        // startAll leaves tracks that are already playing alone, so a mix still on when the alarm
        // fires is not restarted.
        engine.startAll(store.settings.value.mix)
        store.update { it.copy(phase = AlarmPhase.Ringing) }
        // Created on every ring, so the channel exists before the first notify.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(R.string.alarm_channel_desc) },
        )
        // The text shows the stored alarmTime, which snooze never changes, so a ring after a
        // snooze still shows the first time.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_wave)
            .setContentTitle(context.getString(R.string.alarm_notification_title))
            .setContentText(store.settings.value.alarmTimeLabel)
            .setContentIntent(openApp())
            .addAction(0, context.getString(R.string.alarm_stop), broadcast(ACTION_STOP))
            .build()
        notifications.notify(NOTIFICATION_ID, notification)
    }

    fun snooze() {
        val settings = store.settings.value
        if (settings.phase != AlarmPhase.Ringing) return
        settings.mix.forEach(engine::stop)
        // The arithmetic is Long because of 60_000L: 5 minutes gives now + 300000 ms.
        schedule(System.currentTimeMillis() + settings.snoozeMinutes * 60_000L)
        store.update { it.copy(phase = AlarmPhase.Snoozed) }
    }

    fun bumpSnooze(up: Boolean) = store.update { it.copy(snoozeMinutes = it.snoozeMinutes + if (up) 1 else -1) }

    fun alarmStop() {
        alarmManager.cancel(broadcast(null))
        notifications.cancel(NOTIFICATION_ID)
        val settings = store.settings.value
        // The settings are read before the update, so the old phase decides. The mix stops only
        // while ringing: when Armed it is the user's own playback and stays on, and when Snoozed
        // snooze has already stopped it.
        if (settings.phase == AlarmPhase.Ringing) settings.mix.forEach(engine::stop)
        store.update { it.copy(phase = AlarmPhase.Idle) }
    }

    companion object {
        const val ACTION_STOP = "com.lannevio.naturesmusic.ALARM_STOP"
        private const val CHANNEL_ID = "alarm"
        private const val NOTIFICATION_ID = 1
    }
}
