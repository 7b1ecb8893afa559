package ru.welrovan.ads_tracker

import android.app.Application
import android.content.ComponentName

import androidx.room.MultiInstanceInvalidationService

import com.squareup.picasso.PicassoProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
    return app
}
