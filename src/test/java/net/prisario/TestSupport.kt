package net.prisario

import android.content.ComponentName
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/**
 * Launches MainActivity from its launcher intent, with the real ShardService binder behind
 * bindService (Robolectric's own answers null), and creates the service as BIND_AUTO_CREATE does.
 */
fun launchActivity(): Pair<ActivityController<MainActivity>, ServiceController<ShardService>> {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(ShardService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ShardService::class.java), service.get().onBind(null)
    )
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    service.create()
    return activity to service
}

/** Writes [content] as the node binary libshard-gui.so in a new nativeLibraryDir of the app. */
fun installNode(content: String?): File {
    val dir = Files.createTempDirectory("native-lib").toFile()
    RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = dir.path
    return File(dir, "libshard-gui.so").apply {
        if (content != null) {
            writeText(content)
            setExecutable(true)
        }
    }
}

/** The message of each line logged under [tag] so far. */
fun log(tag: String = "ShardService"): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** Advances the main looper in step with real time until [done] holds, calling [tick] each step. */
fun waitUntil(seconds: Long = 10, tick: () -> Unit = {}, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not done within $seconds s" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        tick()
    }
}

/** A node HTTP API of the test's own on 127.0.0.1:9201: answers [status] and records each call. */
class NodeApi(status: Int = 200) : AutoCloseable {
    val calls = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", ShardService.GUI_PORT), 0).apply {
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            calls += "${exchange.requestMethod} ${exchange.requestURI.path}"
        }
        start()
    }

    override fun close() = server.stop(0)
}
