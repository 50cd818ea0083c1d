/*
 * Robolectric tests of ShardService in which the node binary is a shell script written by
 * `installNode`. `start` writes the script, creates the service, delivers one start command and
 * keeps the controller, so the @After step destroys the service and ends any node still running.
 * Tests read the service's log through ShadowLog and wait on real processes with `waitUntil`. They
 * cover the notification channel, the wake lock and network callback, the node's arguments, crash
 * restarts and back-off, recovery after a network change, and teardown together with a bound
 * activity.
 */
package net.prisario

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ShardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the callbacks registered at that moment, including removals
     * after destroy.
     */
    private val networkCallbacks get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
    private var service: ServiceController<ShardService>? = null

    /**
     * A null node leaves no file at the binary's path; any other text becomes the body of a
     * /bin/sh script.
     */
    private fun start(node: String?): ShardService {
        installNode(node?.let { "#!/bin/sh\n$it\n" })
        // The controller is stored before returning, so `stopNode` can destroy it even when an
        // assertion fails.
        return Robolectric.buildService(ShardService::class.java).create().startCommand(0, 1).also { service = it }.get()
    }

    @After
    fun stopNode() {
        service?.destroy()
    }

    @Test
    fun startCommandPostsTheNotificationOnItsChannelTakesTheWakeLockAndWatchesTheNetwork() {
        val running = start(null)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(ShardService.CHANNEL_ID)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
        assertEquals(app.getString(R.string.notification_channel_desc), channel.description)
        val notification = shadowOf(running).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.node_running), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Exactly one network callback must be registered.
        assertEquals(1, networkCallbacks.size)
    }

    @Test
    fun nodeRunsWithItsArgumentsAndAMissingBinaryEndsTheLoop() {
        start(null)
        // With no binary the service must log the failure and never reach the "Starting" line.
        waitUntil { "Cannot start node: binary not found" in log() }
        assertFalse(log().any { it.startsWith("Starting shard-gui") })
        service!!.destroy()

        // The script prints its arguments, then execs sleep, which replaces the shell so the node
        // stays alive as one process.
        start("echo \"args: \$*\"; exec sleep 30")
        waitUntil { log().any { it.startsWith("args: ") } }
        // The node must get port 9200, GUI port 9201 bound to loopback, and the app's files
        // directory as its data dir.
        assertTrue("args: --port 9200 --gui-port 9201 --gui-host 127.0.0.1 --data-dir ${app.filesDir.absolutePath}" in log())

        // A second start, as from a recreated activity, keeps the one node and the one callback
        service!!.startCommand(0, 2)
        // A fixed second gives any duplicate node time to print its arguments before the count is
        // checked.
        Thread.sleep(1_000)
        assertEquals(1, log().count { it.startsWith("args: ") })
    }

    @Test
    fun exitingNodeIsLoggedWithItsTailAndRestartedUntilTheCrashLoopBacksOff() {
        // Exiting with 101 on every run must yield a labelled exit line, the output tail indented
        // by two spaces, a restart count, and back-off after 3 crashes within 10000 ms.
        start("echo boom; exit 101")
        waitUntil(20) { log().any { it.startsWith("Crash loop detected") } }
        val log = log()
        assertTrue("shard-gui exited — code=101 (Rust panic (exit code 101))" in log)
        assertTrue("  boom" in log)
        assertTrue("Starting shard-gui (crash_count=2)" in log)
        assertTrue("Crash loop detected (3 in 10000ms) — backing off 30s" in log)
    }

    @Test
    fun networkChangeKeepsAnAnsweringNodeAndRestartsAnUnresponsiveOne() {
        // The node leaves a file on SIGTERM, which destroy() sends before destroyForcibly()
        val running = start("trap 'touch \$0.stopped; kill \$!; exit 0' TERM; echo up; sleep 30 >/dev/null & wait")
        waitUntil { "up" in log() }
        val node = running.nodeProcess!!
        val callback = networkCallbacks.single()

        // While something answers 200 on the GUI port, a network change must only send POST
        // /api/reconnect.
        NodeApi(200).use { api ->
            callback.onAvailable(ShadowNetwork.newInstance(1))
            waitUntil { "POST /api/reconnect" in api.calls }
        }
        // Leaves time for a wrongful restart to happen before checking that the node is still
        // alive.
        Thread.sleep(300)
        assertTrue(node.isAlive)

        // With nothing listening on 9201 now, the same change must end the node and start it again
        // with crash_count=1.
        callback.onAvailable(ShadowNetwork.newInstance(1))
        assertTrue(node.waitFor(5, TimeUnit.SECONDS))
        assertTrue("Node unresponsive after network change — forcing restart" in log())
        waitUntil { "Starting shard-gui (crash_count=1)" in log() }
        // The marker lies beside the binary because `$0` is the script's path; its presence shows
        // SIGTERM reached the script.
        assertTrue(File(app.applicationInfo.nativeLibraryDir, "libshard-gui.so.stopped").exists())
    }

    @Test
    fun teardownUnbindsTheActivityAndEndsTheNode() {
        installNode("#!/bin/sh\nexec sleep 30\n")
        val (activity, started) = launchActivity()
        val running = started.startCommand(0, 1).get()
        // `nodeProcess` is filled in off the main thread, so the test waits until it appears.
        waitUntil { running.nodeProcess != null }
        val node = running.nodeProcess!!

        // Destroying the activity must unbind its single connection.
        activity.pause().stop().destroy()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        started.destroy()
        // Destroying the service must end the node within 5 s, release the wake lock and
        // unregister the network callback.
        assertTrue(node.waitFor(5, TimeUnit.SECONDS))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(networkCallbacks.isEmpty())
    }
}
