package net.prisario

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchShowsSplashCyclesBootWordsAndStartsTheService() {
        val activity = launchActivity().first.get()
        val word = activity.findViewById<TextView>(R.id.splash_word)
        val cursor = activity.findViewById<TextView>(R.id.splash_cursor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webview).visibility)
        // The first boot word is already shown when `setup()` returns.
        assertEquals("> seeding entropy pool", word.text.toString())
        val shown = cursor.alpha
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(530))
        // Within 530 ms of looper time the cursor's alpha changes, which the test takes as the
        // blink.
        assertNotEquals(shown, cursor.alpha)

        // Steps the looper 10 ms at a time until the word changes and returns the looper time that
        // took, so the result is only accurate to about 10 ms.
        fun msUntilNextWord(): Long {
            val (before, since) = word.text.toString() to SystemClock.uptimeMillis()
            while (word.text.toString() == before) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            return SystemClock.uptimeMillis() - since
        }
        // This first call only lines up with a word change; its length depends on how far the
        // launch had already moved the clock.
        msUntilNextWord()
        assertEquals("> deriving machine key", word.text.toString())
        // Animation frames move the looper's clock too, so the step is met within a frame or so
        assertEquals(1950.0, msUntilNextWord().toDouble(), 25.0)
        // Launch both starts the service and binds to it exactly once.
        assertEquals(ShardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun webInterfaceLoadsOnceTheNodeAnswersAndReplacesTheSplash() {
        NodeApi().use {
            val activity = launchActivity().first.get()
            val webView = activity.findViewById<WebView>(R.id.webview)
            // The answer comes from NodeApi over a real socket, so the looper is advanced in step
            // with real time until the load is recorded.
            waitUntil { shadowOf(webView).lastLoadedUrl != null }
            assertEquals("http://127.0.0.1:9201", shadowOf(webView).lastLoadedUrl)
            // Robolectric does not call the WebViewClient itself, so the finished page is reported
            // by hand before checking the swap.
            shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1:9201")
            assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
            assertEquals(View.VISIBLE, webView.visibility)
        }
    }

    @Test
    fun stopReleasesTheWakeLockAndSleepsTheNodeAndStartWakesBoth() {
        NodeApi().use { api ->
            val (activity, service) = launchActivity()
            // Delivered by hand, since Robolectric only records the start request.
            service.startCommand(0, 1)
            // The test treats the most recently created wake lock as the one the service holds.
            val wakeLock = ShadowPowerManager.getLatestWakeLock()
            // Counts recorded calls that match exactly "METHOD path", as NodeApi stores them.
            fun calls(call: String) = api.calls.count { it == call }
            // The first wake is expected from launch alone.
            waitUntil { calls("POST /api/wake") == 1 }

            activity.pause().stop()
            waitUntil { calls("POST /api/sleep") == 1 }
            assertFalse(wakeLock.isHeld)

            // `restart()` runs onRestart and onStart but not onResume, so the second wake and the
            // held lock must come from the start step.
            activity.restart()
            waitUntil { calls("POST /api/wake") == 2 }
            assertTrue(wakeLock.isHeld)
        }
    }

    @Test
    fun fileChooserPassesTheAcceptTypeAndAnswersThePage() {
        val activity = launchActivity().first.get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val answers = mutableListOf<List<Uri>?>()
        // Returns onShowFileChooser's result; each answer the page's callback gets is appended to
        // `answers` as a list, or as null.
        fun choose(vararg types: String) = shadowOf(webView).webChromeClient.onShowFileChooser(
            webView, ValueCallback { answers += it?.toList() }, Params(types)
        )
        val picked = Uri.parse("content://media/picked")

        assertTrue(choose(" ", "image/*", "text/plain"))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        // Delivers the picker's result to the activity as if the system returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.single())

        // A new chooser cancels the pending one; the picker's cancel answers null
        choose()
        choose()
        // Only the first empty chooser has answered so far; the second's request is still open.
        assertEquals(listOf<List<Uri>?>(listOf(picked), null), answers)
        val any = shadowOf(activity).nextStartedActivityForResult.intent
        // With no accept types the picker asks for any type.
        assertEquals("*/*", any.type)
        // A cancelled pick with no data must answer the open callback with null.
        shadowOf(activity).receiveResult(any, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(listOf(picked), null, null), answers)
    }

    /**
     * onBackPressed is deprecated, so the warning is silenced for this test.
     */
    @Suppress("DEPRECATION")
    @Test
    fun backStepsThroughWebHistoryThenLeaves() {
        val activity = launchActivity().first.get()
        // Two entries give exactly one step back, from /files to the root page.
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        webView.pushEntryToHistory("http://127.0.0.1:9201/")
        webView.pushEntryToHistory("http://127.0.0.1:9201/files")

        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no earlier entry left, back must finish the activity instead of calling goBack
        // again.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun batteryExemptionIsAskedOnlyWhileOptimised() {
        launchActivity()
        // Reading the recorded intent removes it, so the later assertNull sees only what the
        // second launch started.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals(Uri.parse("package:net.prisario"), ask.data)

        // Marks the package as exempt, after which a fresh launch must ask nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        launchActivity()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Minimal chooser parameters in which only the accept types vary; the spread copies them into
     * a new array on each call.
     */
    private class Params(private val types: Array<out String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
