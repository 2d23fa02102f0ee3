/*
 * Builds the alarm screen, which has a live clock, buttons to set, snooze and stop the alarm, a
 * snooze length counter and a day and time wheel for choosing the alarm moment. AlarmScreen reads
 * the alarm settings from the application's alarm store as Compose state and sends each user
 * action to the application's alarm controller. The chosen moment is held as a local Calendar and
 * passed to setAlarm. DateTimeWheel places platform NumberPicker views inside an AndroidView and
 * copies the current value into them on each update. On each wheel change, emit builds a new
 * Calendar and passes it back through a ChangeHolder, so the views, which are created once, call
 * the most recent callback.
 */
package com.lannevio.naturesmusic.ui.alarm

import android.Manifest
import android.os.Build
import android.text.format.DateFormat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannevio.naturesmusic.NaturesMusicApplication
import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.alarm.AlarmPhase
import com.lannevio.naturesmusic.alarm.AlarmStore
import com.lannevio.naturesmusic.ui.components.PillButton
import com.lannevio.naturesmusic.ui.components.ScreenScaffold
import com.lannevio.naturesmusic.ui.help.AlarmPageHelp
import com.lannevio.naturesmusic.ui.help.HelpQuestionButton
import com.lannevio.naturesmusic.ui.theme.alarmBlue
import com.lannevio.naturesmusic.ui.theme.alarmGreen
import com.lannevio.naturesmusic.ui.theme.alarmRed
import com.lannevio.naturesmusic.ui.theme.ink
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Full screen alarm controls. */
@Composable
fun AlarmScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The settings are collected with lifecycle awareness, so this screen recomposes with each new
    // value the alarm store emits while the screen is at least started.
    val app = NaturesMusicApplication.instance
    val settings by app.alarmStore.settings.collectAsStateWithLifecycle()
    var showHelp by remember { mutableStateOf(false) }
    // This is set to true when setAlarm returns false, which shows the empty mix text. A later
    // successful setAlarm or a stop from the alarm time pill clears it.
    var emptyMixMessage by remember { mutableStateOf(false) }
    var now by remember { mutableStateOf(AlarmStore.formatDateTime(Date())) }
    // This starts at the current time. onValueChange puts a new Calendar here instead of changing
    // the old one, so the state change is seen and the wheel updates.
    var picker by remember { mutableStateOf(Calendar.getInstance()) }

    // Prompt for notification permission once (Android 13+).
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}
    // Unit keys this effect to the screen's entry into composition, so the request is made again
    // each time the screen is shown. The empty result callback leaves the screen unchanged
    // whatever the user answers.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // This loop ends only when the effect is cancelled as the screen leaves composition; the
    // cancel happens at delay.
    LaunchedEffect(Unit) {
        while (true) {
            now = AlarmStore.formatDateTime(Date())
            delay(1000L)
        }
    }

    val alarmTitle = stringResource(R.string.alarm)
    val alarmActiveText = stringResource(R.string.alarm_active)
    val snoozedText = stringResource(R.string.snoozed)

    // The alarm time pill mirrors the alarm phase: idle -> alarm title, armed -> alarm time in blue,
    // ringing -> "alarm active" in red, snoozed -> "snoozed" in green.
    val (phaseText, color) = when (settings.phase) {
        // Each branch gives a text and colour pair, and the destructuring above splits it into
        // phaseText and color.
        AlarmPhase.Idle -> alarmTitle to ink
        AlarmPhase.Armed -> settings.alarmTimeLabel to alarmBlue
        AlarmPhase.Ringing -> alarmActiveText to alarmRed
        AlarmPhase.Snoozed -> snoozedText to alarmGreen
    }

    // The Box lets AlarmPageHelp, which is added after the scaffold, draw on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        ScreenScaffold(title = stringResource(R.string.alarm), modifier = Modifier.fillMaxSize()) {
            // Header: help button and main menu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HelpQuestionButton(onClick = { showHelp = true })
                PillButton(
                    text = stringResource(R.string.main_menu),
                    onClick = onBack,
                    modifier = Modifier.width(180.dp),
                    height = 44.dp,
                    fillWidth = false,
                )
            }

            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (emptyMixMessage) {
                    Text(
                        text = stringResource(R.string.empty_mix_message),
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                    )
                }

                // Live clock.
                SectionLabel(stringResource(R.string.current_time))
                // The onClick does nothing, so this pill is only a display for the clock text.
                PillButton(text = now, onClick = {}, height = 48.dp, color = alarmBlue, fontSize = 16.sp)

                Spacer(Modifier.height(22.dp))

                // Action row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This passes the wheel's current Calendar to setAlarm. A false result shows
                    // the empty mix message, and a true result hides it again.
                    PillButton(
                        text = stringResource(R.string.set_alarm),
                        onClick = { emptyMixMessage = !app.alarmController.setAlarm(picker) },
                        modifier = Modifier.width(140.dp),
                        height = 44.dp,
                        fillWidth = false,
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        PillButton(
                            text = stringResource(R.string.snooze),
                            onClick = { app.alarmController.snooze() },
                            modifier = Modifier.width(140.dp),
                            height = 44.dp,
                            fillWidth = false,
                        )
                        // This text shows settings.snoozeMinutes, so it changes only after
                        // bumpSnooze leads the store to emit new settings.
                        Text(
                            text = stringResource(R.string.snooze_minutes, settings.snoozeMinutes),
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Row(
                            modifier = Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The plus button passes true to bumpSnooze, and the minus sign button
                            // (U+2212) passes false.
                            PillButton("+", onClick = { app.alarmController.bumpSnooze(true) }, modifier = Modifier.width(50.dp), height = 36.dp, fillWidth = false, maxLines = 1)
                            PillButton("\u2212", onClick = { app.alarmController.bumpSnooze(false) }, modifier = Modifier.width(50.dp), height = 36.dp, fillWidth = false, maxLines = 1)
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))

                SectionLabel(stringResource(R.string.alarm_time))
                // In the Idle phase, this pill works like the Set alarm button. In the Armed,
                // Ringing and Snoozed phases, it calls alarmStop and clears the empty mix message.
                PillButton(
                    text = phaseText,
                    onClick = { if (settings.phase == AlarmPhase.Idle) emptyMixMessage = !app.alarmController.setAlarm(picker) else { app.alarmController.alarmStop(); emptyMixMessage = false } },
                    height = 48.dp,
                    color = color,
                    fontSize = 16.sp,
                )

                // Each wheel change replaces picker with the Calendar that emit builds. That new
                // Calendar comes back into DateTimeWheel as value on the next recomposition.
                Spacer(Modifier.height(20.dp))

                // Date and time wheels.
                DateTimeWheel(
                    value = picker,
                    onValueChange = { picker = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(24.dp))
            }
        }

        // This is composed last in the Box so it sits above the screen; showHelp decides whether
        // it is shown.
        AlarmPageHelp(show = showHelp, onDismiss = { showHelp = false })
    }
}

/**
 * Draws a centred, bold, full width heading with space below it, used above the clock and alarm
 * time pills.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
    )
}

/**
 * Scrolling day/hour/minute picker. The day wheel covers 400 days starting from yesterday.
 */
@Composable
fun DateTimeWheel(
    value: Calendar,
    onValueChange: (Calendar) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember reads this setting only once while the wheel stays in composition. It decides
    // whether the hour wheel runs from 0 to 23 or from 1 to 12 with an am and pm wheel.
    val is24Hour = remember { DateFormat.is24HourFormat(context) }
    // These are the start of yesterday plus 0 to 399 days. Index 0 is yesterday at 00:00, index 1
    // is today and index 399 is 398 days after today.
    val dayStarts = remember {
        val anchor = Calendar.getInstance()
        // add on DAY_OF_YEAR carries over into the month and year, so going back from the first
        // day of a year gives the last day of the previous year. The fields are then set to zero
        // to give midnight.
        anchor.add(Calendar.DAY_OF_YEAR, -1)
        anchor.set(Calendar.HOUR_OF_DAY, 0)
        anchor.set(Calendar.MINUTE, 0)
        anchor.set(Calendar.SECOND, 0)
        anchor.set(Calendar.MILLISECOND, 0)
        (0 until 400).map { offset ->
            (anchor.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, offset) }
        }
    }
    val todayText = stringResource(R.string.wheel_today)
    val tomorrowText = stringResource(R.string.wheel_tomorrow)
    val am = stringResource(R.string.wheel_am)
    val pm = stringResource(R.string.wheel_pm)
    // Each label is worked out against the clock at the time this block runs. Labels are built
    // again only when dayStarts or the two strings change.
    val displayValues = remember(dayStarts, todayText, tomorrowText) {
        dayStarts.map { it.wheelLabel(todayText, tomorrowText) }.toTypedArray()
    }
    // The factory below creates its listeners only once. They therefore call through this holder,
    // and it is given the latest onValueChange on every recomposition.
    val changeHolder = remember { ChangeHolder(onValueChange) }
    changeHolder.onValueChange = onValueChange

    // The factory builds the pickers once, and update runs on recomposition to copy value into
    // them. If value's day is not among dayStarts, for example a day before yesterday,
    // indexOfFirst returns -1, which is raised to 0 (yesterday).
    AndroidView(
        factory = { viewContext ->
            val layout = LinearLayout(viewContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // Blocking focus for child views stops the pickers' text fields from taking focus,
                // so a tap scrolls the wheel and does not start text editing.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            val days = NumberPicker(viewContext).apply {
                minValue = 0
                maxValue = dayStarts.lastIndex
                // NumberPicker requires displayedValues to have maxValue minus minValue plus one
                // entries; here that is 400 labels for indices 0 to 399.
                displayedValues = displayValues
                // Without wrapping, scrolling past the last day does not jump back to yesterday.
                wrapSelectorWheel = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            val hours = NumberPicker(viewContext).apply {
                if (is24Hour) { minValue = 0; maxValue = 23 } else { minValue = 1; maxValue = 12 }
                wrapSelectorWheel = true
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            val minutes = NumberPicker(viewContext).apply {
                minValue = 0
                maxValue = 59
                // Locale.US keeps these as zero padded ASCII digits, from 00 to 59, whatever the
                // device locale.
                displayedValues = Array(60) { String.format(Locale.US, "%02d", it) }
                wrapSelectorWheel = true
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            val amPm = if (!is24Hour) NumberPicker(viewContext).apply {
                minValue = 0
                maxValue = 1
                displayedValues = arrayOf(am, pm)
                wrapSelectorWheel = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else null
            val listener = NumberPicker.OnValueChangeListener { _, _, _ ->
                emit(dayStarts, days, is24Hour, hours, amPm, minutes, changeHolder)
            }
            days.setOnValueChangedListener(listener)
            hours.setOnValueChangedListener(listener)
            minutes.setOnValueChangedListener(listener)
            amPm?.setOnValueChangedListener { _, _, _ ->
                emit(dayStarts, days, is24Hour, hours, amPm, minutes, changeHolder)
            }
            layout.addView(days, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.6f))
            layout.addView(hours, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7f))
            layout.addView(minutes, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7f))
            if (amPm != null) layout.addView(amPm, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7f))
            layout.tag = arrayOf(days, hours, minutes, amPm)
            layout
        },
        modifier = modifier.height(216.dp),
        update = { layout ->
            val tag = layout.tag as Array<*>
            val days = tag[0] as NumberPicker
            val hours = tag[1] as NumberPicker
            val minutes = tag[2] as NumberPicker
            val amPm = tag[3] as NumberPicker?
            val index = dayStarts.indexOfFirst { it.sameDayAs(value) }.coerceAtLeast(0)
            if (days.value != index) days.value = index
            if (minutes.value != value.get(Calendar.MINUTE)) minutes.value = value.get(Calendar.MINUTE)
            if (is24Hour) {
                // In 24 hour mode, the wheel value is HOUR_OF_DAY itself, from 0 to 23.
                val hour = value.get(Calendar.HOUR_OF_DAY)
                if (hours.value != hour) hours.value = hour
            } else {
                // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 00:30 gives
                // 12 am, and 12:15 gives HOUR 0 with PM, shown as 12 pm.
                val hour = value.get(Calendar.HOUR).let { if (it == 0) 12 else it }
                val ampmIndex = value.get(Calendar.AM_PM)
                // Setting value from code does not fire OnValueChangeListener, so these writes do
                // not call emit. The checks skip writes when the value is already the same.
                if (hours.value != hour) hours.value = hour
                if (amPm != null && amPm.value != ampmIndex) amPm.value = ampmIndex
            }
        },
    )
}

/**
 * Holds a callback that can be swapped, so listeners made once in the AndroidView factory always
 * reach the current onValueChange.
 */
private class ChangeHolder(var onValueChange: (Calendar) -> Unit)

/**
 * Starts from the current time and then overwrites the date with the chosen day and the time with
 * the wheels, and sets seconds and milliseconds to zero. If the day index is out of range, it
 * falls back to today's date. In 12 hour mode, wheel 12 becomes HOUR 0, so 12 with am gives 00:xx
 * and 12 with pm gives 12:xx, while 7 with pm gives 19:xx.
 */
private fun emit(
    days: List<Calendar>,
    dayPicker: NumberPicker,
    is24Hour: Boolean,
    hourPicker: NumberPicker,
    amPmPicker: NumberPicker?,
    minutePicker: NumberPicker,
    holder: ChangeHolder,
) {
    val result = Calendar.getInstance()
    val selectedDay = days.getOrElse(dayPicker.value) { Calendar.getInstance() }
    result.set(Calendar.YEAR, selectedDay.get(Calendar.YEAR))
    result.set(Calendar.MONTH, selectedDay.get(Calendar.MONTH))
    result.set(Calendar.DAY_OF_MONTH, selectedDay.get(Calendar.DAY_OF_MONTH))
    if (is24Hour) {
        result.set(Calendar.HOUR_OF_DAY, hourPicker.value)
    } else {
        val hour = hourPicker.value
        // AM_PM and HOUR are set after the initial HOUR_OF_DAY, so Calendar works out the hour
        // from these two fields. If amPmPicker is missing, am is used.
        result.set(Calendar.AM_PM, amPmPicker?.value ?: 0)
        result.set(Calendar.HOUR, if (hour == 12) 0 else hour)
    }
    result.set(Calendar.MINUTE, minutePicker.value)
    result.set(Calendar.SECOND, 0)
    result.set(Calendar.MILLISECOND, 0)
    holder.onValueChange(result)
}

/**
 * Compares YEAR and DAY_OF_YEAR, so the time of day plays no part.
 */
private fun Calendar.sameDayAs(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

/**
 * Returns the today or tomorrow word when those match the current clock. Otherwise it returns a
 * short date in the default locale, which includes the year only when the year is not the current
 * one.
 */
private fun Calendar.wheelLabel(today: String, tomorrow: String): String {
    val now = Calendar.getInstance()
    if (sameDayAs(now)) return today
    val nextDay = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
    if (sameDayAs(nextDay)) return tomorrow
    val pattern = if (get(Calendar.YEAR) == now.get(Calendar.YEAR)) "EEE MMM d" else "MMM d, yyyy"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(time)
}
