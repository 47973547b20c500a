package com.renvazo.app

import android.os.SystemClock
import android.util.Log
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** How long we wait for the ad, and how long the fallback animation runs. */
private const val FALLBACK_MS = 5000L

@Composable
fun AdScreen(onDone: () -> Unit) {
    // elapsedRealtime is monotonic, so wall-clock changes can't move the fallback deadline.
    // remember keeps the value across recompositions.
    val openedAt = remember { SystemClock.elapsedRealtime() }

    // True while we're still looking for the ad.
    val checking = remember { mutableStateOf(true) }

    // Our download if it produced something in time; otherwise the cached ad;
    // otherwise null and we show the animation.
    val adState = remember { mutableStateOf<Ads.Ad?>(null) }
    val failed = remember { mutableStateOf(false) }

    // An ad can't be skipped by going back.
    BackHandler {}

    LaunchedEffect(Unit) {
        // The 5 s budget covers both the lookup and the download. A null info, a timeout or an
        // error all leave result null and fall through to the cached ad.
        val result = withTimeoutOrNull(FALLBACK_MS) {
            try {
                val info = Ads.info() ?: return@withTimeoutOrNull null
                // Ending the check here turns the plain background into the loading animation
                // while the download runs.
                checking.value = false
                Ads.download(info)
            } catch (e: CancellationException) {
                // Rethrown so a timeout or leaving the screen still cancels the block. Swallowing
                // it would turn cancellation into an ordinary null and let the code below run.
                throw e
            } catch (e: Exception) {
                Log.i("vpn55", "ad not loaded: ${e.message}")
                null
            }
        }
        // Ads were disabled meanwhile: leave the screen as it is.
        if (!Ads.enabled.value) return@LaunchedEffect

        checking.value = false
        // Nothing loaded in time: fall back to the cached ad, if any.
        adState.value = result ?: Ads.cached()
        // With no ad at all, this starts the fallback timer.
        if (adState.value == null) failed.value = true
    }

    val ad = adState.value
    when {
        checking.value -> {
            // Plain background while checking.
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        }
        // A playback error overrides a loaded ad and switches to the fallback.
        ad != null && !failed.value -> {
            VideoAd(
                ad = ad,
                onError = { failed.value = true },
                onDone = onDone,
            )
        }
        else -> FallbackAnimation(openedAt = openedAt, waiting = !failed.value, onDone = onDone)
    }
}

/** Plays the ad; reports playback errors so the caller can show the fallback. */
@Composable
private fun VideoAd(ad: Ads.Ad, onError: () -> Unit, onDone: () -> Unit) {
    // Playback position in ms, polled from the video view.
    val playedMs = remember { mutableIntStateOf(0) }
    val view = remember { mutableStateOf<VideoView?>(null) }
    // Whole seconds left before close, using integer division. Example: closeAfter 5 with 3400 ms
    // played gives 5 - 3 = 2.
    val remaining = ad.closeAfter - playedMs.intValue / 1000

    // Logs the impression, then polls the playback position every 250 ms.
    LaunchedEffect(ad.id) {
        Events.log("ad_shown", mapOf("kind" to "video", "id" to ad.id))
        // Runs until the ad leaves composition. Each position change recomposes the countdown.
        while (true) {
            delay(250)
            view.value?.let { playedMs.intValue = it.currentPosition }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}, // swallow taps
            ),
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoPath(ad.file.path)
                    setOnPreparedListener { it.start() }
                    setOnCompletionListener {
                        Events.log("ad_completed", mapOf("kind" to "video", "id" to ad.id))
                        onDone()
                    }
                    setOnErrorListener { _, what, extra ->
                        Events.log("error", mapOf("where" to "ad_video", "id" to ad.id, "what" to what, "extra" to extra))
                        onError()
                        // Returning true marks the error handled, so VideoView shows no error
                        // dialog of its own.
                        true
                    }
                    // Exposed so the polling loop can read the playback position.
                    view.value = this
                }
            },
            onRelease = { it.stopPlayback() },
        )
        // Ad chrome stays inside the safe area.
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            AdLabel(Modifier.align(Alignment.TopStart))
            // Close appears only after the floor; until then the ad plays out.
            if (remaining > 0) {
                Text(
                    text = remaining.toString(),
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 15.sp,
                )
            } else {
                Text(
                    text = "✕",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .clickable {
                            // at_sec is truncated to whole seconds.
                            Events.log(
                                "ad_closed",
                                mapOf("id" to ad.id, "at_sec" to playedMs.intValue / 1000),
                            )
                            onDone()
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                )
            }
        }
    }
}

/** Shown during the short wait and whenever the ad can't be played. */
@Composable
private fun FallbackAnimation(openedAt: Long, waiting: Boolean, onDone: () -> Unit) {
    // Once we stop waiting, the animation finishes on a timer counted from when
    // the screen opened.
    if (!waiting) {
        LaunchedEffect(Unit) {
            Events.log("ad_shown", mapOf("kind" to "fallback"))
            // The deadline is anchored to when the screen opened, not when the fallback appeared.
            // Example: opened at 1000, now 3500 gives 2500 ms left, so the screen ends 5 s after
            // it opened. A late video error gives a negative value, which is clamped so onDone
            // runs at once.
            val remaining = (openedAt + FALLBACK_MS) - SystemClock.elapsedRealtime()
            delay(maxOf(0L, remaining))
            Events.log("ad_completed", mapOf("kind" to "fallback"))
            onDone()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .safeDrawingPadding(),
    ) {
        AdLabel(Modifier.align(Alignment.TopStart))
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(56.dp))
            Text(
                stringResource(R.string.ad_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The "Ad" badge, shared by the video and the fallback. */
@Composable
private fun AdLabel(modifier: Modifier) {
    Text(
        text = stringResource(R.string.ad_label),
        modifier = modifier
            .padding(12.dp)
            .background(Color.Black.copy(alpha = 0.35f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color.White.copy(alpha = 0.8f),
        fontSize = 13.sp,
    )
}
