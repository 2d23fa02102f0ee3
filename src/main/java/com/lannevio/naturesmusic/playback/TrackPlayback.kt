/*
 * Immutable per-track state; MixerEngine puts a whole new copy in its map, so StateFlow observers
 * see each change.
 */
package com.lannevio.naturesmusic.playback

enum class PlayStatus { Stopped, Playing, Error }

/** What the mixer knows of one track: volume 0..1, the wait between clips, and whether it plays. */
data class TrackPlayback(
    val trackId: String,
    val volume: Float = 0.5f,
    val delaySeconds: Int,
    val status: PlayStatus = PlayStatus.Stopped,
)
