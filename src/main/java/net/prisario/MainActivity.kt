/*
 * Hosts a local node's web interface in a WebView and shows an animated splash until the node's
 * HTTP server on the loopback address answers. onCreate starts and binds ShardService, wires the
 * WebView clients and launches pollAndLoad on activityScope. pollAndLoad runs the boot animation
 * while probing the server every half second for up to two minutes, then loads the page whether or
 * not the server answered. onStart and onStop pass foreground state to the service's wake lock and
 * to the node's wake and sleep endpoints. onDestroy unbinds the service and cancels the scope,
 * which stops polling, the animation and any pending API calls.
 */
package net.prisario

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * A refused connection fails almost at once, so a round takes about 500 ms. A probe that
         * hits both 400 ms timeouts makes a round about 1.3 s. The 120 s deadline therefore allows
         * roughly 90 to 240 probes.
         */
        private const val POLL_INTERVAL_MS = 500L
        private const val POLL_TIMEOUT_MS  = 120_000L
        private const val TAG = "MainActivity"

        // Status lines cycled on the splash screen while the node starts
        val BOOT_WORDS = listOf(
            "seeding entropy pool",
            "deriving machine key",
            "computing argon2 proof-of-work",
            "generating ed25519 keypair",
            "binding identity to device",
            "verifying key integrity",
            "configuring aes-256-gcm cipher",
            "initializing reed-solomon 10+5",
            "binding quic/udp socket",
            "initializing kademlia dht",
            "loading routing cache",
            "resolving bootstrap nodes",
            "opening encrypted tunnels",
            "negotiating quic sessions",
            "computing shard indices",
            "assembling erasure codec",
            "verifying peer signatures",
            "mapping distributed hash table",
            "starting web interface"
        )
    }

    // ── views ──
    private lateinit var webView: WebView
    private lateinit var splash: LinearLayout
    /**
     * Assigned in onCreate before the animation is launched; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var splashWord: TextView
    internal lateinit var splashCursor: TextView

    // ── service ──
    private var shardService: ShardService? = null

    // ── coroutines ──
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ── file chooser ──
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registering as a property initializer happens during construction, before the activity
     * starts, which registerForActivityResult requires. uri is null when the user cancels, so
     * results is null and the WebView is told no file was chosen.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            try {
                val results = uri?.let { arrayOf(it) }
                fileChooserCallback?.onReceiveValue(results)
            } catch (e: Exception) {
                Log.e(TAG, "File chooser callback error: ${e.message}")
                fileChooserCallback?.onReceiveValue(null)
            } finally {
                // The pending callback has been answered — always clear
                fileChooserCallback = null
            }
        }

    // ─────────────────────────────────────────────────────────────────────────
    //  SERVICE CONNECTION
    //  Keeps a typed reference so we can call acquireWakeLock / releaseWakeLock
    //  on the background service from the UI lifecycle.
    // ─────────────────────────────────────────────────────────────────────────
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast holds only while ShardService returns its LocalBinder. shardService stays
            // null until this callback runs.
            shardService = (binder as ShardService.LocalBinder).getService()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            shardService = null
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  LIFECYCLE
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The service is started as well as bound, so unbinding in onDestroy does not by itself
        // stop it.
        startForegroundService(Intent(this, ShardService::class.java))
        bindService(
            Intent(this, ShardService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )

        splash      = findViewById(R.id.splash)
        webView     = findViewById(R.id.webview)
        splashWord  = findViewById(R.id.splash_word)
        splashCursor = findViewById(R.id.splash_cursor)

        webView.settings.apply {
            javaScriptEnabled     = true
            domStorageEnabled     = true
            allowFileAccess       = false
        }

        webView.webViewClient = object : WebViewClient() {
            // Runs after every page load, including later navigation, where setting the same
            // visibility again changes nothing.
            override fun onPageFinished(view: WebView, url: String) {
                splash.visibility   = View.GONE
                webView.visibility  = View.VISIBLE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Cancel any previous pending callback
                fileChooserCallback?.onReceiveValue(null)
                // Kept so the filePickerLauncher result can answer this exact request.
                fileChooserCallback = callback

                val mimeType = params.acceptTypes
                    ?.firstOrNull { it.isNotBlank() } ?: "*/*"

                try {
                    filePickerLauncher.launch(mimeType)
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot launch file picker: ${e.message}")
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                }
                // Returning true means the app owns the callback and must answer it once, either
                // in the launcher result or in the catch above.
                return true
            }
        }

        requestBatteryOptimizationExemption()
        activityScope.launch { pollAndLoad() }
    }

    // onStart: Activity is visible — user is actively using the node
    // Acquire the service's wake lock while the app is in the foreground
    override fun onStart() {
        super.onStart()
        // Binding completes asynchronously, so on the first onStart shardService may still be null
        // and no wake lock is taken then.
        shardService?.acquireWakeLock()
        // Tell the node the app is in the foreground
        callNodeApi("wake")
    }

    // onStop: Activity is no longer visible — user navigated away
    // Release the wake lock and tell the node the app went to the background
    override fun onStop() {
        super.onStop()
        shardService?.releaseWakeLock()
        callNodeApi("sleep")
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService throws if the connection is not bound, which runCatching absorbs.
        runCatching { unbindService(serviceConnection) }
        // A sleep call launched in onStop that has not yet started on the IO dispatcher is dropped
        // by this cancel.
        activityScope.cancel()
    }

    // ── Low-power API helpers ──────────────────────────────────────────────
    // Calls node API fire-and-forget — UI thread is never blocked.
    private fun callNodeApi(action: String) {
        activityScope.launch(Dispatchers.IO) {
            // All failures are swallowed, including the refused connection while the node is still
            // booting. The 500 ms timeouts bound a call to about one second.
            runCatching {
                val conn = (URL("http://127.0.0.1:${ShardService.GUI_PORT}/api/$action")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 500
                    readTimeout    = 500
                }
                // Reading responseCode is what sends the POST and waits for the reply; the value
                // itself is ignored.
                conn.responseCode
                conn.disconnect()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  POLL UNTIL NODE HTTP SERVER IS READY
    // ─────────────────────────────────────────────────────────────────────────

    private suspend fun pollAndLoad() {
        val url      = "http://127.0.0.1:${ShardService.GUI_PORT}"
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        // The animation is a separate child of activityScope, not of this coroutine, so it must be
        // cancelled explicitly below.
        val anim     = launchBootAnimation()

        while (System.currentTimeMillis() < deadline) {
            val ready = withContext(Dispatchers.IO) {
                try {
                    (URL(url).openConnection() as HttpURLConnection).let { c ->
                        c.connectTimeout = 400
                        c.readTimeout    = 400
                        // Any 2xx or 3xx reply counts as ready. A 302 ends polling, while a 404 or
                        // 500 keeps it going.
                        c.responseCode.also { c.disconnect() } in 200..399
                    }
                } catch (e: Exception) {
                    // Reached while nothing listens on the port yet (connection refused) or when a
                    // timeout expires.
                    false
                }
            }
            if (ready) break
            delay(POLL_INTERVAL_MS)
        }

        anim.cancel()
        // Reached both on success and on timeout; in either case onPageFinished later hides the
        // splash.
        webView.loadUrl(url)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  BOOT ANIMATION
    //  Two concurrent loops on the Main dispatcher.
    // ─────────────────────────────────────────────────────────────────────────

    private fun launchBootAnimation(): Job = activityScope.launch {
        // Both loops run on the Main dispatcher, so they can touch views and these locals without
        // locking.
        var i           = 0
        var cursorVisible = true

        // Word rotation loop
        val wordJob = launch {
            while (isActive) {
                // The modulo wraps the list. With 19 words, i = 19 shows the first word again.
                val word = BOOT_WORDS[i % BOOT_WORDS.size]
                splashWord.text  = "> $word"
                splashWord.animate().alpha(1f).setDuration(350).start()
                // Each word lasts about 1.95 s: a 350 ms fade-in inside 1.6 s of display, then a
                // 300 ms fade-out inside the 350 ms pause.
                delay(1600L)
                splashWord.animate().alpha(0f).setDuration(300).start()
                delay(350L)
                i++
            }
        }

        // Cursor blink loop
        val cursorJob = launch {
            while (isActive) {
                splashCursor.alpha = if (cursorVisible) 1f else 0f
                cursorVisible = !cursorVisible
                // Each toggle takes 530 ms, so a full on-off blink takes 1.06 s.
                delay(530L)
            }
        }

        // The joins keep the parent job running, so anim.cancel() in pollAndLoad also cancels both
        // child loops.
        wordJob.join()
        cursorJob.join()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  MISC
    // ─────────────────────────────────────────────────────────────────────────

    @SuppressLint("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // The system prompt is shown only when the app is not already exempt. runCatching absorbs
        // the ActivityNotFoundException thrown if no activity handles the intent.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                )
            }
        }
    }

    @SuppressLint("GestureBackNavigation")
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
