/*
 * Keeps one TrackPlayback per touched track id in a StateFlow for the UI, and one live MediaPlayer
 * per sounding track. Public calls change the state first and then create or release players.
 * playClip chains itself through the main-thread handler to play clip after clip. stop is the one
 * path that cancels a pending next clip, releases the player and marks the track Stopped.
 */
package com.lannevio.naturesmusic.playback

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.lannevio.naturesmusic.data.SoundCatalog
import com.lannevio.naturesmusic.data.SoundCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Plays the mix: one MediaPlayer per playing track. A track whose catalog delay is 0 loops a random
 * clip; the others play a random clip, wait their delay after it completes, then play another.
 * Called on the main thread.
 */
class MixerEngine(private val context: Context) {
    private val state = MutableStateFlow<Map<String, TrackPlayback>>(emptyMap())
    val tracks: StateFlow<Map<String, TrackPlayback>> = state
    /**
     * Holds only players that exist right now. An entry goes on stop, on error, and at the end of
     * each non-looping clip while the next one waits.
     */
    internal val players = mutableMapOf<String, MediaPlayer>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * An untouched track gets a default entry. Its delay is raised to at least 1, so a looping
     * track's delay stays inside the slider's 1..60 range.
     */
    private fun playback(id: String) = state.value[id]
        ?: TrackPlayback(trackId = id, delaySeconds = SoundCatalog.track(id).defaultDelaySeconds.coerceAtLeast(1))

    private fun update(id: String, change: (TrackPlayback) -> TrackPlayback) {
        state.value += id to change(playback(id))
    }

    /**
     * Stopped and Error both lead to start, so toggling a track that failed tries it again.
     */
    fun toggle(id: String) = if (playback(id).status == PlayStatus.Playing) stop(id) else start(id)

    fun setVolume(id: String, volume: Float) {
        update(id) { it.copy(volume = volume) }
        // The new volume applies to the sounding clip at once; later clips read the stored volume
        // in playClip.
        players[id]?.setVolume(volume, volume)
    }

    fun setDelay(id: String, seconds: Int) = update(id) { it.copy(delaySeconds = seconds) }

    fun applyDefaultSetting(category: SoundCategory) {
        for (track in SoundCatalog.tracksFor(category)) {
            update(track.id) { it.copy(delaySeconds = track.defaultDelaySeconds.coerceAtLeast(1)) }
            if (track.defaultVolume > 0f) {
                setVolume(track.id, track.defaultVolume)
                if (playback(track.id).status != PlayStatus.Playing) start(track.id)
            } else {
                stop(track.id)
            }
        }
    }

    fun stopCategory(category: SoundCategory) = SoundCatalog.tracksFor(category).forEach { stop(it.id) }

    fun playingIds(): List<String> = state.value.values.filter { it.status == PlayStatus.Playing }.map { it.trackId }

    /** Starts the given tracks that are not playing yet; playing ones stay on. */
    fun startAll(ids: Collection<String>) = ids.filter { playback(it).status != PlayStatus.Playing }.forEach(::start)

    fun stop(id: String) {
        // Cancels the pending next clip, which was posted with the track as its token, so a
        // stopped track does not come back by itself. On a silent track it only records Stopped.
        handler.removeCallbacksAndMessages(SoundCatalog.track(id))
        players.remove(id)?.release()
        update(id) { it.copy(status = PlayStatus.Stopped) }
    }

    private fun start(id: String) {
        // The status is Playing before any player exists; if create fails, playClip replaces it
        // with Error.
        update(id) { it.copy(status = PlayStatus.Playing) }
        playClip(id)
    }

    private fun playClip(id: String) {
        val track = SoundCatalog.track(id)
        val player = MediaPlayer.create(context, track.clips.random())
        if (player == null) {
            update(id) { it.copy(status = PlayStatus.Error) }
            return
        }
        players[id] = player
        val volume = playback(id).volume
        player.setVolume(volume, volume)
        player.setOnErrorListener { _, _, _ ->
            players.remove(id)?.release()
            update(id) { it.copy(status = PlayStatus.Error) }
            true
        }
        // Looping follows the catalog default, not the stored delay, which is never 0.
        if (track.defaultDelaySeconds == 0) {
            player.isLooping = true
        } else {
            // The delay is read when the clip ends, so a slider change during play applies to the
            // next wait. With 6 seconds, the next clip is posted for uptime + 6000 ms.
            player.setOnCompletionListener {
                players.remove(id)?.release()
                // The track object is the token that stop() clears.
                handler.postAtTime({ playClip(id) }, track, SystemClock.uptimeMillis() + playback(id).delaySeconds * 1000L)
            }
        }
        player.start()
    }
}
