/*
 * Runs the whole UI in one activity, choosing the page from a single saved string. The menu shows
 * one pill per sound category and one for the alarm. Tapping a pill stores that page's key, and
 * the recomposed when shows the matching screen. Every sub-page gets the same back action, and the
 * system back gesture also runs it while away from the menu.
 */
package com.lannevio.naturesmusic

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lannevio.naturesmusic.data.SoundCategory
import com.lannevio.naturesmusic.ui.alarm.AlarmScreen
import com.lannevio.naturesmusic.ui.category.CategoryScreen
import com.lannevio.naturesmusic.ui.components.PillButton
import com.lannevio.naturesmusic.ui.components.ScreenScaffold

/** Main menu and navigation: "" is the menu, "alarm" the alarm page, else a category's name. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberSaveable keeps the page across rotation and activity recreation; a plain
            // String needs no custom saver.
            var page by rememberSaveable { mutableStateOf("") }
            val back = { page = "" }
            // Disabled on the menu, so back there falls through to the default handling and leaves
            // the activity.
            BackHandler(enabled = page != "", onBack = back)
            when (page) {
                "" -> ScreenScaffold(title = stringResource(R.string.app_name)) {
                    for (category in SoundCategory.entries) {
                        PillButton(
                            label = stringResource(category.titleRes),
                            onClick = { page = category.name },
                            modifier = Modifier.padding(bottom = 10.dp),
                        )
                    }
                    PillButton(label = stringResource(R.string.alarm), onClick = { page = "alarm" })
                }
                "alarm" -> AlarmScreen(onBack = back)
                else -> CategoryScreen(SoundCategory.valueOf(page), onBack = back)
            }
        }
    }
}
