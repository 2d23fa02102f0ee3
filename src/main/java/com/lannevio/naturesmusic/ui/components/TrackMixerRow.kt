/*
 * Draws one mixer track from a TrackPlayback snapshot and reports user input only through
 * callbacks. The sliders show playback's values, so they move only after the owner writes the new
 * value back.
 */
package com.lannevio.naturesmusic.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.playback.PlayStatus
import com.lannevio.naturesmusic.playback.TrackPlayback
import com.lannevio.naturesmusic.ui.theme.alarmRed
import com.lannevio.naturesmusic.ui.theme.ink
import kotlin.math.roundToInt

/** One track of the mixer: its title, play/stop button, volume slider and optional delay slider. */
@Composable
fun TrackMixerRow(
    title: String,
    playback: TrackPlayback,
    onToggle: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    showDelaySlider: Boolean,
    onDelayChange: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // An errored track gets the retry label, and the red error line below it.
        val button = when (playback.status) {
            PlayStatus.Stopped -> R.string.play
            PlayStatus.Playing -> R.string.stop
            PlayStatus.Error -> R.string.try_again
        }
        PillButton(
            label = stringResource(button),
            selected = playback.status == PlayStatus.Playing,
            onClick = onToggle,
            height = 44.dp,
        )
        if (playback.status == PlayStatus.Error) {
            Text(stringResource(R.string.error_couldnt_start), color = alarmRed, fontSize = 14.sp)
        }
        // Volume 0..1 is shown as a whole percent: 0.456 becomes 46.
        Text(stringResource(R.string.volume_percent, (playback.volume * 100).roundToInt()), color = ink, fontSize = 14.sp)
        Slider(value = playback.volume, onValueChange = onVolumeChange)
        if (showDelaySlider) {
            Text(stringResource(R.string.delay_seconds, playback.delaySeconds), color = ink, fontSize = 14.sp)
            // steps = 58 puts 58 stops between the two ends, giving 60 positions, one for each
            // whole second from 1 to 60; rounding turns the float back into that second.
            Slider(
                value = playback.delaySeconds.toFloat(),
                onValueChange = { onDelayChange(it.roundToInt()) },
                valueRange = 1f..60f,
                steps = 58,
            )
        }
    }
}
