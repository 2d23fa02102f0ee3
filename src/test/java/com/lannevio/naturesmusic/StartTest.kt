/*
 * Launches MainActivity and walks through the main menu, a category page, the alarm page and back.
 * Each step checks for text that only that screen shows.
 */
package com.lannevio.naturesmusic

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host and walks menu → a category → Main menu → alarm → Main menu. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun walksTheMenu() {
        val activity = compose.activity
        // Resources are fetched by fixed numeric ids. The first must resolve to the app title; the
        // second only has to exist.
        assertEquals("Nature's Music", activity.getString(0x7f0a0008))
        assertNotNull(activity.getDrawable(0x7f040003))
        // Every menu entry must be present on the first screen.
        for (title in listOf("Ocean", "Lake", "River", "Storm", "City", "Extra", "Alarm")) {
            compose.onNodeWithText(title).assertExists()
        }
        compose.onNodeWithText("Lake").performClick()
        compose.onNodeWithText("Loons").assertExists()
        compose.onNodeWithText("Main menu").performClick()
        compose.onNodeWithText("Alarm").performClick()
        compose.onNodeWithText("Current time").assertExists()
        compose.onNodeWithText("Main menu").performClick()
        // Returning from the alarm page restores the main menu.
        compose.onNodeWithText("Ocean").assertExists()
    }
}
