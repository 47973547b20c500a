package com.renvazo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The ad gate and the session start; the rules of Ads. */
@RunWith(AndroidJUnit4::class)
class AdTest {
    @get:Rule val panel = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun ActivityScenario<MainActivity>.video(): VideoView {
        var found: VideoView? = null
        fun walk(view: View) {
            if (view is VideoView) found = view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        onActivity { walk(it.window.decorView) }
        return found!!
    }

    @Test
    fun adPlaysWithItsCountdownThenCloseStartsTheSession() {
        val scenario = launch()
        compose.waitForText("5", exact = true)
        assertEquals("spring_1.mp4", Ads.cached()!!.file.name)
        assertNull(Vpn.sessionEnd.value)
        scenario.video().seekTo(5_000) // the player reaches the close delay
        compose.waitForText("✕", exact = true)
        compose.onNodeWithText("✕").performClick()
        compose.waitForText("Time left: 0")
        assertNotNull(Vpn.sessionEnd.value)
    }

    @Test
    fun unplayableAdShowsTheFallbackThenTheSession() {
        val scenario = launch()
        compose.waitForText("5", exact = true)
        scenario.onActivity { shadowOf(scenario.video()).onErrorListener.onError(null, 1, 0) }
        compose.waitForText("Loading…")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitForText("Time left: 0")
    }

    @Test
    fun cacheKeepsOnlyTheCurrentAdAndRefreshKeepsTheLastStateOnFailure() = runBlocking {
        val first = Ads.download(Api.AdInfo("old:1", "/ads/spring-1.mp4", 3))
        val ad = Ads.download(Api.AdInfo("a/b:2", "/ads/spring-1.mp4", 7))
        assertEquals("a_b_2.mp4", ad.file.name)
        assertFalse(first.file.exists())
        panel.panel.adOn = false
        assertFalse(Ads.refresh())
        panel.panel.close() // no network from here on
        assertEquals(7, Ads.cached()!!.closeAfter)
        assertFalse(Ads.refresh())
        Ads.init(androidx.test.core.app.ApplicationProvider.getApplicationContext()) // a restart
        assertFalse(Ads.enabled.value)
    }
}
