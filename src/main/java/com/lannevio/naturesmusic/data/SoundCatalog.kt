/*
 * Lists every mixer track in one fixed order, grouped by category, with its default wait, its
 * default volume and the raw clips it picks from. tracksFor keeps that order, so it is the order
 * in which tracks appear within a category. track resolves an id to the single shared SoundTrack
 * instance, which MixerEngine also uses as its handler token. Track ids are the keys of the mixer
 * state and of the alarm's stored mix.
 */
package com.lannevio.naturesmusic.data

import com.lannevio.naturesmusic.R
import com.lannevio.naturesmusic.data.SoundCategory.CITY
import com.lannevio.naturesmusic.data.SoundCategory.EXTRA
import com.lannevio.naturesmusic.data.SoundCategory.LAKE
import com.lannevio.naturesmusic.data.SoundCategory.OCEAN
import com.lannevio.naturesmusic.data.SoundCategory.RIVER
import com.lannevio.naturesmusic.data.SoundCategory.STORM

/**
 * One mixer track: a random clip of [clips] plays each time. A [defaultDelaySeconds] of 0 loops the
 * clip; otherwise the track waits its delay between clips. [defaultVolume] is the Default setting's
 * volume, 0 leaving the track out of that mix.
 */
data class SoundTrack(
    val id: String,
    val category: SoundCategory,
    val displayNameRes: Int,
    val defaultDelaySeconds: Int,
    val defaultVolume: Float,
    val clips: List<Int>,
)

/**
 * Applying OCEAN's default starts waves_a at 0.8 and seagulls at 0.4, and stops waves_b and
 * waves_c. Every EXTRA track has volume 0, so EXTRA's default stops them all.
 */
object SoundCatalog {
    /**
     * A delay of 0 is the only loop signal. frogs loops its single clip, while bell, also
     * single-clip, replays it 5 seconds after each end. Tracks with a delay, such as seagulls with
     * 9 clips and 10 seconds, pick a clip at random for each play, so a clip can repeat. Each list
     * needs at least one clip, because random() throws on an empty list.
     */
    private val tracks = listOf(
        SoundTrack("waves_a", OCEAN, R.string.sound_waves_a, 2, 0.8f, listOf(R.raw.waves1, R.raw.waves2, R.raw.waves3, R.raw.waves4, R.raw.waves5, R.raw.waves6, R.raw.waves7, R.raw.waves8, R.raw.waves9, R.raw.waves10, R.raw.waves11)),
        SoundTrack("waves_b", OCEAN, R.string.sound_waves_b, 2, 0f, listOf(R.raw.swaves1, R.raw.swaves2, R.raw.swaves3, R.raw.swaves4, R.raw.swaves5, R.raw.swaves6, R.raw.swaves7, R.raw.swaves8, R.raw.swaves9, R.raw.swaves10, R.raw.swaves11, R.raw.swaves12, R.raw.swaves13, R.raw.swaves14, R.raw.swaves15)),
        SoundTrack("waves_c", OCEAN, R.string.sound_waves_c, 1, 0f, listOf(R.raw.owaves1, R.raw.owaves2, R.raw.owaves3, R.raw.owaves4)),
        SoundTrack("seagulls", OCEAN, R.string.sound_seagulls, 10, 0.4f, listOf(R.raw.seagulls1, R.raw.seagulls2, R.raw.seagulls3, R.raw.seagulls4, R.raw.seagulls6, R.raw.seagulls7, R.raw.babyseagulls1, R.raw.babyseagulls2, R.raw.babyseagulls3)),
        SoundTrack("waves_d", LAKE, R.string.sound_waves_d, 2, 0.6f, listOf(R.raw.lwaves1, R.raw.lwaves2, R.raw.lwaves3, R.raw.lwaves4, R.raw.lwaves5, R.raw.lwaves6, R.raw.lwaves7, R.raw.lwaves8, R.raw.lwaves9, R.raw.lwaves10)),
        SoundTrack("loons", LAKE, R.string.sound_loons, 15, 0.5f, listOf(R.raw.loon1, R.raw.loon2, R.raw.loon3)),
        SoundTrack("frogs", LAKE, R.string.sound_frogs, 0, 0f, listOf(R.raw.frogs)),
        SoundTrack("crickets_a", LAKE, R.string.sound_crickets_a, 0, 0.4f, listOf(R.raw.crickets)),
        SoundTrack("crickets_b", LAKE, R.string.sound_crickets_b, 0, 0f, listOf(R.raw.cricket1)),
        SoundTrack("fly", LAKE, R.string.sound_fly, 8, 0f, listOf(R.raw.fly1, R.raw.fly2, R.raw.fly3, R.raw.fly4, R.raw.fly5, R.raw.fly6)),
        SoundTrack("river_a", RIVER, R.string.sound_river_a, 0, 0.8f, listOf(R.raw.river1)),
        SoundTrack("river_b", RIVER, R.string.sound_river_b, 0, 0f, listOf(R.raw.river2)),
        SoundTrack("river_c", RIVER, R.string.sound_river_c, 0, 0f, listOf(R.raw.river3)),
        SoundTrack("birds", RIVER, R.string.sound_birds, 6, 0.5f, listOf(R.raw.bird1, R.raw.bird2, R.raw.bird3, R.raw.bird4l, R.raw.bird5l, R.raw.bird5r, R.raw.tweet1, R.raw.tweet2l, R.raw.tweet3r, R.raw.tweet4)),
        SoundTrack("rain_a", STORM, R.string.sound_rain_a, 0, 0.8f, listOf(R.raw.rain1)),
        SoundTrack("rain_b", STORM, R.string.sound_rain_b, 0, 0f, listOf(R.raw.rain2)),
        SoundTrack("rain_c", STORM, R.string.sound_rain_c, 0, 0f, listOf(R.raw.rain3)),
        SoundTrack("thunder_a", STORM, R.string.sound_thunder_a, 20, 0.6f, listOf(R.raw.dthunder1, R.raw.dthunder2, R.raw.dthunder3, R.raw.dthunder4, R.raw.dthunder5, R.raw.dthunder6, R.raw.dthunder7, R.raw.dthunder8, R.raw.dthunder9, R.raw.dthunder10, R.raw.dthunder11, R.raw.dthunder12, R.raw.dthunder13, R.raw.dthunder14, R.raw.dthunder15)),
        SoundTrack("thunder_b", STORM, R.string.sound_thunder_b, 20, 0f, listOf(R.raw.ethunder1, R.raw.ethunder2, R.raw.ethunder3, R.raw.ethunder4, R.raw.ethunder5, R.raw.ethunder6, R.raw.ethunder7, R.raw.ethunder8, R.raw.ethunder9, R.raw.ethunder10, R.raw.ethunder11, R.raw.ethunder12, R.raw.ethunder13, R.raw.ethunder14, R.raw.ethunder15)),
        SoundTrack("wind", STORM, R.string.sound_wind, 0, 0.4f, listOf(R.raw.wind8, R.raw.swindb)),
        SoundTrack("city_a", CITY, R.string.sound_city_a, 0, 0.6f, listOf(R.raw.city1, R.raw.city2)),
        SoundTrack("traffic_a", CITY, R.string.sound_traffic_a, 0, 0f, listOf(R.raw.highwaytraffic)),
        SoundTrack(
            "traffic_b", CITY, R.string.sound_traffic_b, 3, 0.5f,
            listOf(
                R.raw.carslow1, R.raw.carslow2, R.raw.carslow3, R.raw.carslow4, R.raw.carslow5, R.raw.carslow6, R.raw.carslow7, R.raw.carslow8, R.raw.carslow9, R.raw.carslow10,
                R.raw.carslow11, R.raw.carslow12, R.raw.carslow13, R.raw.carslow14, R.raw.carslow15, R.raw.carslow16, R.raw.carslow17, R.raw.carslow18, R.raw.carslow19, R.raw.carslow20,
                R.raw.truckslow1, R.raw.truckslow2, R.raw.truckslow3, R.raw.truckslow4, R.raw.truckslow5, R.raw.truckslow6, R.raw.truckslow7, R.raw.truckslow8, R.raw.truckslow9,
                R.raw.bigrigslow1, R.raw.bigrigslow2, R.raw.bigrigslow3,
            ),
        ),
        SoundTrack("trains", CITY, R.string.sound_trains, 30, 0f, listOf(R.raw.train1, R.raw.train2, R.raw.train3)),
        SoundTrack("industrial_a", CITY, R.string.sound_industrial_a, 0, 0f, listOf(R.raw.industrial)),
        SoundTrack("industrial_b", CITY, R.string.sound_industrial_b, 0, 0f, listOf(R.raw.industrial2)),
        SoundTrack("bell", EXTRA, R.string.sound_bell, 5, 0f, listOf(R.raw.alarm_bell)),
        SoundTrack("bomber", EXTRA, R.string.sound_bomber, 0, 0f, listOf(R.raw.bomber)),
        SoundTrack("steam_punk", EXTRA, R.string.sound_steam_punk, 0, 0f, listOf(R.raw.steampunkmachine)),
        SoundTrack("campfire", EXTRA, R.string.sound_campfire, 0, 0f, listOf(R.raw.campfire1)),
    )

    /**
     * filter keeps catalog order, and a category with no tracks gives an empty list.
     */
    fun tracksFor(category: SoundCategory): List<SoundTrack> = tracks.filter { it.category == category }

    /**
     * first throws NoSuchElementException for an unknown id, so every id that reaches the mixer,
     * including ids read back from the stored alarm mix, must exist here. If an id were
     * duplicated, only its first entry would ever be found.
     */
    fun track(id: String): SoundTrack = tracks.first { it.id == id }
}
