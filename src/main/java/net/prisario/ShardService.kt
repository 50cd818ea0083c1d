package net.prisario

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ShardService — foreground service that manages the lifecycle of the
 * shard-gui binary (GUI + embedded HTTP API).
 *
 * On crash:
 *  - Captures exit code, signal (if killed by signal), and last [TAIL_LINES]
 *    lines of output from the process.
 *  - Logs to logcat with a parseable tag: ShardService
 *  - Detects crash loops: if the process exits [CRASH_LOOP_LIMIT] times within
 *    [CRASH_WINDOW_MS] ms, backs off for 30 seconds before retrying.
 */
class ShardService : Service() {

    companion object {
        private const val TAG = "ShardService"
        const val CHANNEL_ID = "shard_node"
        const val NOTIFICATION_ID = 1

        /** How many lines of output to keep for the crash tail. */
        private const val TAIL_LINES = 20

        /**************************************/
        /*            NETWORK                 */
        /************************************ */

       const val NODE_PORT = 9200
	   const val GUI_PORT = 9201

        /** Maximum number of crashes within CRASH_WINDOW_MS before backing off. */
        private const val CRASH_LOOP_LIMIT = 3

        /** Time window for crash loop detection (ms). 10 seconds */
        private const val CRASH_WINDOW_MS = 10_000L

        /** Delay before retry after a normal crash. 2 seconds*/
        private const val RESTART_DELAY_MS = 2_000L
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** shard-gui Process handle — null when not running. */
    var nodeProcess: Process? = null

    private var wakeLock: PowerManager.WakeLock? = null

    /** Set by the first onStartCommand, which registers the network callback and starts nodeLoop. */
    private var started = false

    /** Tracks whether the node is alive — checked before network callback acts. */
    @Volatile private var nodeRunning = false

    /**
     * Watches for network availability changes (WiFi ↔ mobile, reconnects, etc.).
     *
     * KEY DESIGN: shard-node has no concept of UI state and must not be told
     * about it. On network change we ask the node to reconnect its links
     * via POST /api/reconnect.
     * If the node doesn't respond within 3 seconds it is force-killed and the
     * existing crash loop will bring it back up.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Changes that arrive while no process is running are ignored. The next start picks up
            // the current network anyway.
            if (!nodeRunning) return
            Log.i(TAG, "Network change detected — requesting graceful reconnect")
            // The HTTP call and the delay run in the service scope, off the thread that delivers
            // the callback.
            serviceScope.launch {
                // 1. Ask gracefully — node resets its connections
                val reconnected = withContext(Dispatchers.IO) {
                    runCatching {
                        val url = URL("http://127.0.0.1:${GUI_PORT}/api/reconnect")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        // The 1 s connect and 2 s read timeouts keep the wait under about 3 s. A
                        // timeout or a non-200 reply falls through to the kill path.
                        conn.connectTimeout = 1_000
                        conn.readTimeout    = 2_000
                        val ok = conn.responseCode == 200
                        conn.disconnect()
                        ok
                    }.getOrDefault(false)
                }
                if (reconnected) return@launch

                // 2. Soft kill — node didn't respond, let crash loop restart it
                Log.w(TAG, "Node unresponsive after network change — forcing restart")
                // nodeProcess is read again after the delay. If the process already exited,
                // nodeLoop has cleared it and both calls do nothing.
                nodeProcess?.destroy()           // SIGTERM first
                delay(1_000)
                nodeProcess?.destroyForcibly()   // SIGKILL if still alive
                // nodeLoop crash-loop will restart shard-node automatically
            }
        }

        override fun onLost(network: Network) {
            Log.i(TAG, "Network lost — node will reconnect when available")
        }
    }

    /** Rolling buffer of the last [TAIL_LINES] output lines. */
    private val logTail = ArrayDeque<String>(TAIL_LINES)

    /** Start of the current crash window (epoch ms) and crashes counted within it. */
    private var firstCrashMs = 0L
    private var crashCount   = 0

    private val binder = LocalBinder()
    inner class LocalBinder : Binder() {
        fun getService(): ShardService = this@ShardService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground needs the notification's channel to exist on Android 8 and later
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        val pm = getSystemService(PowerManager::class.java)
        // A lock from an earlier start is released before it is replaced
        releaseWakeLock()
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shard:node")
        // The lock times out after 30 min (1,800,000 ms) even if it is never released.
        wakeLock?.acquire(30 * 60 * 1000L)
        // A later start (e.g. the activity recreated) keeps the callback and the node loop it has
        if (started) return START_STICKY
        started = true
        // Watch for network changes — proactively reconnect
        registerNetworkCallback()
        serviceScope.launch { nodeLoop() }
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // nodeLoop again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
        // Cancelling first stops nodeLoop from scheduling a restart. Killing the process then
        // unblocks its waitFor.
        serviceScope.cancel()
        nodeProcess?.destroyForcibly()
        nodeProcess = null
        // The timed wake lock may already have expired
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    /**
     * Main node loop: starts the node, monitors it, and restarts on exit.
     *
     * Crash loop protection:
     *  - Counts exits in a window of [CRASH_WINDOW_MS].
     *  - If [CRASH_LOOP_LIMIT] exits occur within the window, backs off
     *    for 30 seconds before the next restart attempt.
     *
     * Logging:
     *  - Process output goes line-by-line to logcat tag "ShardService".
     *  - On exit, logs exit code, human-readable signal description, and
     *    the tail of output for post-mortem diagnosis.
     */
    private suspend fun nodeLoop() {
        // A missing binary ends the loop for good. It is not retried.
        val binary = getBinary() ?: run {
            Log.e(TAG, "Cannot start node: binary not found")
            return
        }

        while (coroutineContext.isActive) {
            Log.i(TAG, "Starting shard-gui (crash_count=${crashCount})")

            try {
				val proc = ProcessBuilder(
					binary.absolutePath,
					"--port", NODE_PORT.toString(),
					"--gui-port", GUI_PORT.toString(),
					"--gui-host", "127.0.0.1",
					"--data-dir", filesDir.absolutePath,
				).redirectErrorStream(true).start()

                nodeProcess = proc
                nodeRunning = true
                logTail.clear()

                // Stream output to logcat and rolling tail buffer
                val logJob = serviceScope.launch {
                    proc.inputStream.bufferedReader().forEachLine { line ->
                        Log.d(TAG, line)
                        // logTail is written by this coroutine and read by nodeLoop, so both sides
                        // lock on it. Once it holds TAIL_LINES lines, each new line drops the
                        // oldest.
                        synchronized(logTail) {
                            if (logTail.size >= TAIL_LINES) logTail.removeFirst()
                            logTail.addLast(line)
                        }
                    }
                }

                val exitCode = withContext(Dispatchers.IO) { proc.waitFor() }
                // Waits until the reader hits end-of-stream, so the tail dumped below holds every
                // line the process wrote.
                logJob.join()
                nodeRunning = false
                nodeProcess = null

                // ── Post-mortem ──────────────────────────────────────────────
                val signalDesc = interpretExitCode(exitCode)
                Log.w(TAG, "shard-gui exited — code=$exitCode ($signalDesc)")

                // Dump the tail so crashes are always diagnosable from logcat
                Log.w(TAG, "--- last $TAIL_LINES lines before exit ---")
                synchronized(logTail) { logTail.forEach { Log.w(TAG, "  $it") } }
                Log.w(TAG, "--- end of tail ---")

                // ── Crash loop detection ─────────────────────────────────────
                recordCrash()

            } catch (e: Exception) {
                // A failed launch, such as a non-executable binary, counts as a crash, so repeated
                // failures also trigger the back-off.
                nodeRunning = false
                Log.e(TAG, "shard-gui launch error: ${e.message}")
                recordCrash()
            }

            // Choose restart delay based on crash loop state
            val delayMs = if (isInCrashLoop()) {
                Log.e(TAG, "Crash loop detected ($crashCount in ${CRASH_WINDOW_MS}ms) — backing off 30s")
                30_000L
            } else {
                RESTART_DELAY_MS
            }
            delay(delayMs)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Returns the shard-gui binary from nativeLibraryDir, or null if it is missing. */
    private fun getBinary(): File? {
        val binary = File(applicationInfo.nativeLibraryDir, "libshard-gui.so")
        if (binary.exists()) {
            Log.d(TAG, "Binary: ${binary.absolutePath}")
        } else {
            Log.e(TAG, "libshard-gui.so not found in ${applicationInfo.nativeLibraryDir}")
            return null
        }
        return binary
    }

    // ── Network change monitoring ─────────────────────────────────────────────

    /**
     * Registers a NetworkCallback that fires whenever the device's network
     * changes (WiFi→mobile, mobile→WiFi, interface reconnect, etc.).
     * onAvailable triggers a reconnect POST to the node.
     */
    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.registerNetworkCallback(request, networkCallback)
    }

    private fun unregisterNetworkCallback() {
        // Unregistering a callback that was never registered throws. That happens when the service
        // was only bound and never started.
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.unregisterNetworkCallback(networkCallback)
        }
    }

    /** Re-acquires the wake lock if it is not held. */
    fun acquireWakeLock() {
        wakeLock?.let { if (!it.isHeld) it.acquire(30 * 60 * 1000L) }
    }

    /** Releases the wake lock if it is held. */
    fun releaseWakeLock() {
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        // Failures are silently ignored — wake lock may already be released
        // if the system expired it (e.g. after 30 min timeout).
    }

    /** Converts raw exit code into a human-readable signal/cause description. */
    private fun interpretExitCode(code: Int): String = when {
        code == 0     -> "clean exit"
        code == -9    -> "SIGKILL — OOM killer or forced stop"
        code == -11   -> "SIGSEGV — segmentation fault"
        code == -15   -> "SIGTERM — Android battery/Doze or manual stop"
        // Rust exits with code 101 when the main thread panics.
        code == 101   -> "Rust panic (exit code 101)"
        else          -> "unknown (code=$code)"
    }

    private fun recordCrash() {
        val nowMs = System.currentTimeMillis()
        // firstCrashMs starts at 0, so the first crash always opens a new window. With crashes at
        // 0 s, 4 s and 9 s the count reaches 3 and the next restart waits 30 s. A crash 12 s after
        // the window opened resets the count to 1.
        if (nowMs - firstCrashMs > CRASH_WINDOW_MS) {
            // Outside window — start fresh
            firstCrashMs = nowMs
            crashCount = 1
        } else {
            crashCount++
        }
    }

    /**
     * This stays true until a crash falls outside the current window and resets the count.
     */
    private fun isInCrashLoop(): Boolean = crashCount >= CRASH_LOOP_LIMIT

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notification_channel_desc) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.node_running))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .build()
    }
}
