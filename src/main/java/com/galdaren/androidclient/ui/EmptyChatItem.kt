/*
 * Draws the placeholder for a chat list that has no messages. It stacks a circular badge holding a
 * sparkle icon, a title and a centered, width-limited explanation in one column.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * chatBackground tints the icon, so the icon shows in the chat's background color against the
 * onSurface-colored circle.
 */
class EmptyChatItem(
    private val chatBackground: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The column fills the width, has large vertical padding and leaves 16 dp between the
        // badge and the two texts, all centered horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.onSurface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services; the 15 dp icon sits centered in the 44 dp circle.
                Icon(
                    Icons.Default.AutoAwesome,
                    contentDescription = null,
                    Modifier.size(15.dp),
                    tint = chatBackground
                )
            }
            Text(tr("ios.galdaren_is_ready.5cae14fb9b"), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // Capping the width at 300 dp keeps the centered body text from stretching across wide
            // screens.
            Text(
                tr("ios.send_a_message_or_attach_photos_your_mac_will_process_it_and_rep.fbd6dee262"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 300.dp)
            )
        }
    }
}
