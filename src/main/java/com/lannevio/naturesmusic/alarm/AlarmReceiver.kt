/*
 * Routes both alarm broadcasts to the shared controller. Any action other than ACTION_STOP rings,
 * including the scheduled alarm, which has no action.
 */
package com.lannevio.naturesmusic.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lannevio.naturesmusic.NaturesMusicApplication

/** The scheduled alarm rings; the notification's stop action stops it. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val controller = NaturesMusicApplication.instance.alarmController
        if (intent.action == AlarmController.ACTION_STOP) controller.alarmStop() else controller.ring()
    }
}
