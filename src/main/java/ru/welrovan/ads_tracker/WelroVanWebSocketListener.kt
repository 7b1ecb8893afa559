/*
 * OkHttp calls this listener on its own threads, so both flags are volatile and can be polled from
 * other threads, as the tests do. onMessage hands each text to eventBus from a coroutine, so the
 * socket's reader thread is never held up by a slow collector.
 */
package ru.welrovan.ads_tracker

import android.util.Log

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The listener of WebSocketService's socket: handshakeDone is true once the socket opened or failed,
 * connectionOk is true while the socket is open, and every text message goes out on eventBus as an
 * AppEvent.
 */
class WelroVanWebSocketListener(private val service: WebSocketService) : WebSocketListener() {
    @Volatile
    var connectionOk = false

    @Volatile
    var handshakeDone = false

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d(TAG, "connected for $service")
        connectionOk = true
        handshakeDone = true
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        GlobalScope.launch {
            eventBus.emitEvent(AppEvent(text))
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        connectionOk = false
        // Answering the peer's close with the normal code 1000 completes the closing handshake,
        // after which onClosed follows.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        connectionOk = false
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d(TAG, "connection failed: $t")
        connectionOk = false
        // handshakeDone is set on failure too, so a waiter learns the attempt is over either way
        // and tells success from failure by connectionOk.
        handshakeDone = true
    }

    companion object {
        private const val TAG = "WelroVanWebSocketListener"
    }
}
