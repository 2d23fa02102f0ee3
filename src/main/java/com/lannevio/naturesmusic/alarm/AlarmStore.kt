/*
 * Holds the alarm state in a StateFlow for the screens and writes every change to the "alarm"
 * preferences file. The flow starts from those preferences, so a new store or a restarted process
 * sees the last saved phase, time, snooze and mix.
 */
package com.lannevio.naturesmusic.alarm

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Idle becomes Armed on setAlarm, Ringing on ring, Snoozed on snooze and Ringing again on the next
 * ring; alarmStop returns any phase to Idle.
 */
enum class AlarmPhase { Idle, Armed, Ringing, Snoozed }

/** The alarm as the page shows it; [mix] holds the ids of the tracks the alarm plays. */
data class AlarmSettings(
    val phase: AlarmPhase = AlarmPhase.Idle,
    val alarmTime: Long = 0L,
    val snoozeMinutes: Int = 5,
    val mix: Set<String> = emptySet(),
) {
    val alarmTimeLabel: String get() = AlarmStore.formatDateTime(Date(alarmTime))
}

/** Keeps the alarm in SharedPreferences, so that it survives the app being closed. */
class AlarmStore(context: Context) {
    private val prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        AlarmSettings(
            phase = AlarmPhase.valueOf(prefs.getString("phase", null) ?: AlarmPhase.Idle.name),
            alarmTime = prefs.getLong("alarmTime", 0L),
            snoozeMinutes = prefs.getInt("snoozeMinutes", AlarmSettings().snoozeMinutes),
            mix = prefs.getStringSet("mix", null) ?: emptySet(),
        ),
    )
    val settings: StateFlow<AlarmSettings> = state

    fun update(change: (AlarmSettings) -> AlarmSettings) {
        // Snooze is clamped on every write: 60 raised to 61 is stored as 60, and 1 lowered to 0 is
        // stored as 1.
        val next = change(state.value).let { it.copy(snoozeMinutes = it.snoozeMinutes.coerceIn(1, 60)) }
        // The flow is set before the asynchronous apply, so readers see the change at once while
        // the file write lands later.
        state.value = next
        prefs.edit()
            .putString("phase", next.phase.name)
            .putLong("alarmTime", next.alarmTime)
            .putInt("snoozeMinutes", next.snoozeMinutes)
            .putStringSet("mix", next.mix)
            .apply()
    }

    companion object {
        /** Weekday, date and time to the minute, in the device's locale. */
        fun formatDateTime(date: Date): String {
            val locale = Locale.getDefault()
            return SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEMMMdjmm"), locale).format(date)
        }
    }
}
