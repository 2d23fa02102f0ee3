package com.lannevio.naturesmusic.ui.theme

import androidx.compose.ui.graphics.Color

/** Dark text colour used across the screens. */
val ink = Color(0xFF1B2A38)
/**
 * Status colours; alarmRed also colours the error text in TrackMixerRow.
 */
val alarmBlue = Color(0xFF1565C0)
val alarmGreen = Color(0xFF2E7D32)
val alarmRed = Color(0xFFC62828)
/** Pill backgrounds: normal and selected. */
val pill = Color(0xE6FFFFFF)
/**
 * The background of a PillButton whose selected flag is true.
 */
val pillSelected = Color(0xFFFFD97A)
