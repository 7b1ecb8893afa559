/*
 * Provides test helpers that play Android's runtime around Robolectric. prepareAndroidHost resets
 * shared state and must run first in every test. runStartedServices hands queued service intents
 * to one ServiceController kept in runningService. waitUntil advances the main looper while
 * polling, and boundRow builds list rows through the adapter.
 */
package ru.welrovan.ads_tracker

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.room.MultiInstanceInvalidationService

import com.squareup.picasso.PicassoProvider

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does Android's part that Robolectric leaves out: creates the manifest's Picasso provider, and
 * answers Room's bind to its invalidation service as Android does for a process of its own. A fresh
 * eventBus keeps one run's collectors out of the next.
 */
fun prepareAndroidHost(): Application {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    shadowOf(app).declareComponentUnbindable(ComponentName(app, MultiInstanceInvalidationService::class.java))
    eventBus = EventBus()
    runningService = null
    return app
}

private var runningService: ServiceController<WebSocketService>? = null
/**
 * startId only grows, across intents and tests, so every startCommand gets a new id as Android
 * gives.
 */
private var startId = 0

/**
 * Does Android's part for services: each intent the app sent to WebSocketService goes to the one
 * running instance (created on the first), and an instance that stopped itself is destroyed.
 * Returns the instance that took the last intent.
 */
fun runStartedServices(app: Application): WebSocketService? {
    var last: WebSocketService? = null
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return last
        val controller = runningService
            ?: Robolectric.buildService(WebSocketService::class.java, intent).create().also { runningService = it }
        controller.withIntent(intent).startCommand(0, ++startId)
        last = controller.get()
        if (shadowOf(last).isStoppedBySelf) {
            controller.destroy()
            runningService = null
        }
    }
}

/** Runs the main looper and its clock, as Android would, until the condition holds (10 s at most). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The sleep lets real threads such as OkHttp's and coroutines progress between looper
        // steps, and each round moves the looper clock 50 ms.
        Thread.sleep(50)
    }
}

/** A row of the ads list, made and bound by the app's own adapter as RecyclerView does. */
fun boundRow(recView: RecyclerView, position: Int): View {
    val adapter = recView.adapter!!
    return adapter.createViewHolder(recView, 0).also { adapter.bindViewHolder(it, position) }.itemView
}
