/*
 * Stand-in for the real ads server, which can't be had here: a small WebSocket server on this
 * machine (okhttp's MockWebServer does the WebSocket work). It accepts /ws/<userId>/<userCode> for
 * the app code it is given and refuses every other path with HTTP 403, says "hello" to each app that
 * connects (after handshakeDelayMs, for a slow network), and pushes the ads JSON it is handed to
 * every connected app.
 */
package ru.welrovan.ads_tracker.stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AdsServer(private val appCode: String, private val handshakeDelayMs: Long = 0) {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            webSocket.send("hello")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    /** Listens on 127.0.0.1 on a free port; returns "127.0.0.1:<port>" for the wsHost setting. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws/" + appCode.replace(':', '/')) {
                    MockResponse().withWebSocketUpgrade(listener).setHeadersDelay(handshakeDelayMs, TimeUnit.MILLISECONDS)
                } else {
                    MockResponse().setResponseCode(403)
                }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "127.0.0.1:${server.port}"
    }

    fun push(json: String) {
        sockets.forEach { it.send(json) }
    }

    fun shutdown() {
        sockets.forEach { it.close(1000, null) }
        server.shutdown()
    }
}
