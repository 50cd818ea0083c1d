/*
 * Runs a scripted session of the app in Robolectric and prints what changes instead of asserting.
 * It installs stubs/shard-node as the node binary, launches MainActivity with the real bound
 * ShardService and delivers the start command by hand. `until` advances the main looper through
 * `waitUntil`, calling `show` at each step. `show` prints only screen values that differ from the
 * last ones printed, plus log lines not yet printed. The session then presses Home, returns,
 * presses Home again and destroys both components, each time waiting for the matching node call to
 * appear in the service log.
 */
package net.prisario

import android.app.Notification
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): runs MainActivity and ShardService in Robolectric as Android runs them,
 * with stubs/shard-node as the node, and prints what the screen and the log show as it changes.
 * It asserts nothing, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The last text printed for each screen item; `see` prints only when the new text differs, so
     * repeated polls stay quiet.
     */
    private val shown = mutableMapOf<String, String>()
    /**
     * How many ShardService log lines are already printed; `show` prints only the lines after
     * them.
     */
    private var logLines = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        installNode(File("stubs/shard-node").readText())
        val (activity, service) = launchActivity()
        val screen = activity.get()
        val webView = screen.findViewById<WebView>(R.id.webview)
        println("MainActivity created, started and resumed")
        shadowOf(app).nextStartedActivity?.let { println("asks: ${it.action} ${it.data}") }
        println("startForegroundService: ${shadowOf(app).nextStartedService.component?.className}")
        // Robolectric only records the startForegroundService call above, so the command is
        // delivered here.
        service.startCommand(0, 1)

        fun show() {
            see("splash word", screen.findViewById<TextView>(R.id.splash_word).text)
            see("splash", visibility(screen.findViewById(R.id.splash)))
            see("web view", visibility(webView))
            see("web view loads", shadowOf(webView).lastLoadedUrl)
            shadowOf(service.get()).lastForegroundNotification?.extras?.let {
                see("notification", "${it.getString(Notification.EXTRA_TITLE)} / ${it.getString(Notification.EXTRA_TEXT)}")
            }
            log().drop(logLines).forEach { println("log ShardService: $it"); logLines++ }
        }
        // True once the log holds at least `times` lines of "shard-node: <call>", which tells the
        // second sleep apart from the first.
        fun nodeSaid(call: String, times: Int = 1) = log().count { it == "shard-node: $call" } >= times
        // `show` runs once more after `done` holds, so the final state is printed even when `done`
        // held at once.
        fun until(seconds: Long, done: () -> Boolean) = waitUntil(seconds, ::show, done).also { show() }

        until(130) { shadowOf(webView).lastLoadedUrl != null }
        // Kept now so its exit code can still be read after the service is destroyed.
        val node = service.get().nodeProcess
        val url = shadowOf(webView).lastLoadedUrl
        // The page is fetched over real HTTP to print its title, because Robolectric's WebView
        // records the URL without loading it.
        val page = URL(url).readText()
        println("web view shows: " + Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1))
        // For the same reason the finished page is reported by hand, so the activity's reaction
        // shows in the next `show()`.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        show()

        println("-- Home button")
        activity.pause().stop()
        until(10) { nodeSaid("POST /api/sleep") }
        println("-- back to the app")
        activity.restart().resume()
        until(10) { nodeSaid("POST /api/wake") }
        println("-- Home button, then the app and its service are destroyed")
        activity.pause().stop()
        until(10) { nodeSaid("POST /api/sleep", 2) }
        activity.destroy()
        service.destroy()
        // Blocks until the node process ends; prints null if no node was ever started.
        println("node process ended: exit code ${node?.waitFor()}")
        show()
    }

    private fun visibility(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"

    private fun see(what: String, value: Any?) {
        val text = value.toString()
        if (shown.put(what, text) != text) println("screen $what: $text")
    }
}
