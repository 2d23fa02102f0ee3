/*
 * Builds the shared mixer, alarm store and alarm controller once per process and publishes itself
 * in a static slot, so receivers, screens and tests reach the same instances. The controller is
 * built last because it takes the store and the engine.
 */
package com.lannevio.naturesmusic

import android.app.Application
import com.lannevio.naturesmusic.alarm.AlarmController
import com.lannevio.naturesmusic.alarm.AlarmStore
import com.lannevio.naturesmusic.playback.MixerEngine

/** Holds the app-wide mixer and alarm that the screens read through [instance]. */
class NaturesMusicApplication : Application() {
    lateinit var mixerEngine: MixerEngine
    lateinit var alarmStore: AlarmStore
    lateinit var alarmController: AlarmController

    override fun onCreate() {
        super.onCreate()
        instance = this
        mixerEngine = MixerEngine(this)
        alarmStore = AlarmStore(this)
        alarmController = AlarmController(this, alarmStore, mixerEngine)
    }

    companion object {
        lateinit var instance: NaturesMusicApplication
    }
}
