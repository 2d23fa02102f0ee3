/*
 * Draws the app's standard rounded button: a clickable Box around centred text. The text overload
 * exposes every styling option. The label overload passes only label, selection, modifier and
 * height, and leaves the rest at their defaults.
 */
package com.lannevio.naturesmusic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevio.naturesmusic.ui.theme.ink
import com.lannevio.naturesmusic.ui.theme.pill
import com.lannevio.naturesmusic.ui.theme.pillSelected

/**
 * Rounded pill with centred bold text. fillWidth = true fills the width; fillWidth = false keeps
 * the width the caller's modifier gives. color is the text colour.
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    fillWidth: Boolean = true,
    color: Color = ink,
    fontSize: TextUnit = 18.sp,
    maxLines: Int = 2,
    selected: Boolean = false,
) {
    // Modifier order matters. Clip comes before background and clickable, so the fill and the
    // press ripple both follow the rounded shape. Padding comes last, so it insets the text
    // without shrinking the touch area. RoundedCornerShape(50) means 50 percent, which makes the
    // ends fully round.
    Box(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(if (selected) pillSelected else pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text past maxLines is cut off; the default is two lines.
        Text(text, color = color, fontSize = fontSize, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = maxLines)
    }
}

/** The pill as a choice: selected shows the highlighted colour. */
@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    height: Dp = 48.dp,
) = PillButton(text = label, onClick = onClick, modifier = modifier, height = height, selected = selected)
