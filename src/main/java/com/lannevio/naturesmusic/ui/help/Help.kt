/*
 * Builds the help for the sound and alarm pages: a small round button to open it, and full-screen
 * pages that pair texts with pictures. Each page's function only picks its string and drawable
 * lists, and HelpOverlay lays them out. The caller owns the visibility flag and clears it through
 * onDismiss.
 */
package com.lannevio.naturesmusic.ui.help

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.ui.components.PillButton
import com.lannevio.naturesmusic.ui.theme.ink
import com.lannevio.naturesmusic.ui.theme.pill

/** Round "?" button that opens a page's help. */
@Composable
fun HelpQuestionButton(onClick: () -> Unit) {
    // A 44 dp circle in the same colour as PillButton.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(pill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("?", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Five texts but only three pictures, so the last two texts show without a picture.
 */
@Composable
fun SoundPageHelp(visible: Boolean, onDismiss: () -> Unit) {
    if (visible) HelpOverlay(
        R.string.help_sound_title,
        listOf(R.string.help_sound_default, R.string.help_sound_stop_all, R.string.help_sound_play, R.string.help_sound_volume, R.string.help_sound_delay),
        listOf(R.drawable.help_sound_1, R.drawable.help_sound_2, R.drawable.help_sound_3),
        onDismiss,
    )
}

/**
 * Texts and pictures match one to one here.
 */
@Composable
fun AlarmPageHelp(show: Boolean, onDismiss: () -> Unit) {
    if (show) HelpOverlay(
        R.string.help_alarm_title,
        listOf(R.string.help_alarm_current_time, R.string.help_alarm_set, R.string.help_alarm_snooze, R.string.help_alarm_alarm_time, R.string.help_alarm_wheel),
        listOf(R.drawable.help_alarm_1, R.drawable.help_alarm_2, R.drawable.help_alarm_3, R.drawable.help_alarm_4, R.drawable.help_alarm_5),
        onDismiss,
    )
}

/** Opaque page over the screen: the title, each text with its picture beside it, and a return button. */
@Composable
private fun HelpOverlay(titleRes: Int, textRes: List<Int>, imageRes: List<Int>, onDismiss: () -> Unit) {
    // The background comes before verticalScroll, so the grey fills the whole screen while only
    // the content scrolls. Padding after the scroll moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.app_gray))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(stringResource(titleRes), color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        // Texts and pictures pair by index. getOrNull leaves a text without a picture when the
        // image list is shorter, and extra pictures are never shown.
        textRes.forEachIndexed { i, res ->
            Row(modifier = Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the picture as decorative; the text beside it
                // carries the meaning.
                imageRes.getOrNull(i)?.let { Image(painterResource(it), null, Modifier.size(72.dp).padding(end = 12.dp)) }
                Text(stringResource(res), color = ink, fontSize = 16.sp)
            }
        }
        // The return button comes after every text, so on a small screen it is reached by
        // scrolling.
        PillButton(label = stringResource(R.string.help_return), onClick = onDismiss)
    }
}
