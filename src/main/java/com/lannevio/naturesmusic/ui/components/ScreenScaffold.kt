/*
 * Frames a page with a centred title above the caller's content, all in one column with no
 * background of its own.
 */
package com.lannevio.naturesmusic.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevio.naturesmusic.ui.theme.ink

/** Transparent page frame: the title on top, then the content in a padded column. */
@Composable
fun ScreenScaffold(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before the 16 dp padding, so a size or background set by the
    // caller lies outside the padding. The column does not scroll, so long content must scroll
    // inside content.
    Column(modifier = modifier.padding(16.dp)) {
        Text(
            text = title,
            color = ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
        )
        content()
    }
}
