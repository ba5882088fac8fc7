package com.belrolin.mvp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.content.FileProvider
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.socket.SocketConnection
import io.socket.client.IO
import io.socket.client.Socket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.SignIn
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream

/** Starts the stub chat server on a free port and signs the seeded user in before each test. */
abstract class Harness {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    private val clients = ArrayList<Socket>()

    @Before
    fun startServer() {
        FuguConfig.clearFuguData(app)
        CommonData.clearData()
        ChatDatabase.callNotificationsMap.clear()
        // FileProvider caches its roots statically; each test has its own storage root.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        server = StubServer()
        server.start()
        SignIn.signIn(app, server.url())
    }

    @After
    fun stopServer() {
        clients.forEach { it.close() }
        FuguConfig.clearFuguData(null)
        server.stop()
    }

    /** Restarts the stub server with the seed that [edit] makes of stubs/seed.json, and signs in to it. */
    fun reseed(edit: (String) -> String) {
        server.stop()
        server = StubServer(File.createTempFile("seed", ".json").apply { writeText(edit(File("stubs/seed.json").readText())); deleteOnExit() })
        server.start()
        SignIn.signIn(app, server.url())
    }

    /** A second seeded user's own socket.io client (e.g. "tok-bob-77c2", "ws-acme-2"), connected. */
    fun connectAs(token: String, enUserId: String): Socket {
        val socket = IO.socket(server.url(), SocketConnection.options("access_token=$token&en_user_id=$enUserId"))
        clients.add(socket)
        val connected = java.util.concurrent.CountDownLatch(1)
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }
        socket.connect()
        assertTrue("second user connects", connected.await(10, java.util.concurrent.TimeUnit.SECONDS))
        // The client hears of its connection before the server has registered it; events sent in between are lost.
        val end = System.currentTimeMillis() + 10_000
        while (!server.registered(socket.id())) {
            assertTrue("server registers the second user", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
        return socket
    }

    /** Whether the app's socket, kept in [holder]'s static `socket` field, is connected and registered by the server. */
    fun appSocketUp(holder: Class<*>) =
        (holder.getDeclaredField("socket").apply { isAccessible = true }.get(null) as Socket?)?.let { it.connected() && server.registered(it.id()) } == true

    /** Waits until [appSocketUp] holds for [holder]. */
    fun waitForAppSocket(holder: Class<*>) = waitFor("app socket") { appSocketUp(holder) }

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Draws the activity's window to target/<name>.png. */
    fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(File("target", "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
