package com.renvazo.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

/**
 * Starts the panel stand-in on a loopback port and points the app at it, before the activity
 * starts. The app's objects outlive one test in the JVM (BUILD-NOTES), so their preferences are
 * pointed at this test's App again and the tunnel left down.
 */
class PanelRule : ExternalResource() {
    lateinit var panel: PanelServer

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        for ((owner, name) in listOf(Access to "access", Events to "events")) {
            val lazy = owner.javaClass.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(owner)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(lazy, app.getSharedPreferences(name, Context.MODE_PRIVATE))
        }
        panel = PanelServer()
        Api.baseUrl = panel.url
    }

    override fun after() {
        launched.forEach { it.close() } // an activity left open would go on running its screen
        launched.clear()
        runBlocking { if (Vpn.up) Vpn.disconnect() }
        Vpn.endSession()
        panel.close()
    }
}

/** Runs what the main looper holds, then reads [condition]. */
fun idle(condition: () -> Boolean): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    return condition()
}

/** Runs the main looper until [done] holds, or fails after [seconds]. */
fun settle(seconds: Int = 20, done: () -> Boolean) {
    val deadline = System.nanoTime() + seconds * 1_000_000_000L
    while (!idle(done)) {
        check(System.nanoTime() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts MainActivity the way the launcher does. */
fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/** The next activity that the screen asked the system to start, if any. */
fun ActivityScenario<MainActivity>.nextStarted(): Intent? {
    var intent: Intent? = null
    onActivity { intent = shadowOf(it).nextStartedActivity }
    return intent
}

/** Waits, the main clock running, until [text] shows. */
fun ComposeTestRule.waitForText(text: String, exact: Boolean = false, seconds: Long = 20) =
    try {
        waitUntil(seconds * 1000) { idle { onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() } }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" in\n" + onRoot(useUnmergedTree = true).printToString(), e)
    }
