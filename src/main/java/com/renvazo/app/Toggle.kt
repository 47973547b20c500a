package com.renvazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The round connect button: its colour tells the phase, a ring spins while something runs. */
@Composable
fun Toggle(phase: Phase, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val color =
        when (phase) {
            Phase.Preparing -> colors.surfaceVariant
            Phase.Off -> colors.onSurfaceVariant
            Phase.Connecting -> Color(0xFFE0A526)
            Phase.Disconnecting -> Color(0xFF5A7FA8)
            Phase.On -> colors.primary
            Phase.Error -> colors.error
        }
    Box(
        modifier = Modifier.testTag("toggle").size(168.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (phase == Phase.Preparing || phase == Phase.Connecting || phase == Phase.Disconnecting) {
            CircularProgressIndicator(modifier = Modifier.size(148.dp), color = Color.White, strokeWidth = 4.dp)
        }
    }
}
