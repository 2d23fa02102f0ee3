/*
 * Renders the mixer page for one sound category: a full-screen background image, a scaffold with
 * navigation and category-wide buttons, one mixer row per track in the category, and a help
 * overlay. Playback state comes from the application's mixer engine as a map from track id to
 * playback. It is collected as Compose state, so the page recomposes whenever the engine publishes
 * a change. Every user action is forwarded to the engine, and the screen keeps only the help
 * overlay's visibility as its own state.
 */
package com.lannevio.naturesmusic.ui.category

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lannevio.naturesmusic.NaturesMusicApplication
import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.data.SoundCatalog
import com.lannevio.naturesmusic.data.SoundCategory
import com.lannevio.naturesmusic.playback.PlayStatus
import com.lannevio.naturesmusic.playback.TrackPlayback
import com.lannevio.naturesmusic.ui.components.PillButton
import com.lannevio.naturesmusic.ui.components.ScreenScaffold
import com.lannevio.naturesmusic.ui.components.TrackMixerRow
import com.lannevio.naturesmusic.ui.help.HelpQuestionButton
import com.lannevio.naturesmusic.ui.help.SoundPageHelp
import com.lannevio.naturesmusic.ui.theme.ink

@Composable
fun CategoryScreen(
    category: SoundCategory,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The engine is taken from the application singleton rather than passed in, so this screen and
    // any other reader of that instance share one engine.
    val engine = NaturesMusicApplication.instance.mixerEngine
    // Collection pauses while the lifecycle is below STARTED, and tracks missing from this map are
    // handled by the fallback built inside the loop.
    val tracks by engine.tracks.collectAsStateWithLifecycle()
    val categoryTracks = SoundCatalog.tracksFor(category)
    // true when a track outside this category is currently playing
    val hasOtherCategoryActive = tracks.values.any { t ->
        t.status == PlayStatus.Playing && categoryTracks.none { it.id == t.trackId }
    }
    // Held with remember, not rememberSaveable, so an open help overlay closes again after a
    // configuration change.
    var helpVisible by remember { mutableStateOf(false) }
    // ★ デフォルト設定ボタン: EXTRA カテゴリのみ非表示.
    val showDefaultButton = category != SoundCategory.EXTRA

    // Children are drawn in declaration order: background image, top gradient, scaffold content,
    // then the help overlay on top of everything.
    Box(modifier = modifier.fillMaxSize()) {
        Image(
            painter = painterResource(category.imageRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // A 100 dp strip at the top fades from 40% white to transparent, lightening the image
        // behind the title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .align(Alignment.TopCenter)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.White.copy(alpha = 0.4f), Color.Transparent),
                    ),
                ),
        )

        ScreenScaffold(
            title = stringResource(category.titleRes),
            modifier = Modifier.fillMaxSize(),
        ) {
            // top row: back + help
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillButton(
                    label = stringResource(R.string.main_menu),
                    selected = false,
                    onClick = onBack,
                    modifier = Modifier.width(180.dp),
                    height = 44.dp,
                )
                // Only sets the flag; the overlay at the end of the outer Box reads it and clears
                // it on dismiss.
                HelpQuestionButton { helpVisible = true }
            }

            if (showDefaultButton) {
                PillButton(
                    label = stringResource(R.string.default_setting),
                    onClick = { engine.applyDefaultSetting(category) },
                    modifier = Modifier.padding(bottom = 8.dp),
                    height = 48.dp,
                )
            }
            PillButton(
                label = stringResource(R.string.stop_all_sounds),
                onClick = { engine.stopCategory(category) },
                modifier = Modifier.padding(bottom = 12.dp),
                height = 48.dp,
            )

            // The hint is driven solely by hasOtherCategoryActive, so it appears or disappears as
            // the collected state changes.
            if (hasOtherCategoryActive) {
                Text(
                    text = stringResource(R.string.other_sounds_in_mix),
                    color = ink,
                    fontWeight = FontWeight.Normal,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }

            // Only the track list scrolls; the buttons above it stay fixed within the scaffold.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                for (track in categoryTracks) {
                    // For a track the engine has no entry for, the row is shown with a locally
                    // built playback that is never written back to the engine. Its delay is forced
                    // to at least 1, so a default of 0 becomes 1 and a default of 5 stays 5.
                    val playback = tracks[track.id] ?: TrackPlayback(
                        trackId = track.id,
                        delaySeconds = track.defaultDelaySeconds.coerceAtLeast(1),
                    )
                    TrackMixerRow(
                        title = stringResource(track.displayNameRes),
                        playback = playback,
                        onToggle = { engine.toggle(track.id) },
                        onVolumeChange = { engine.setVolume(track.id, it) },
                        showDelaySlider = track.defaultDelaySeconds > 0,
                        onDelayChange = { engine.setDelay(track.id, it) },
                    )
                }
            }
        }

        // It is placed last in the Box so that it draws above the scaffold when visible.
        SoundPageHelp(visible = helpVisible, onDismiss = { helpVisible = false })
    }
}
