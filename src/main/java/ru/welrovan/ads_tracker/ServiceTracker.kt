/*
 * Keeps the service's ServiceState as the enum's name under one key in a private
 * shared-preferences file, and getServiceState turns it back with valueOf.
 */
package ru.welrovan.ads_tracker

import android.content.Context

// The state of WebSocketService, kept in shared preferences so that every instance of the service
// and the activities read the same value. STOPPED until set.
private const val PREFERENCES_NAME = "WEBSOCKET_SERVICE"
private const val STATE_KEY = "WEBSOCKET_SERVICE_STATE"

fun setServiceState(context: Context, state: ServiceState) {
    // apply writes to disk in the background but updates the in-memory copy at once, so a
    // getServiceState right after sees the new state.
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
        .putString(STATE_KEY, state.name)
        .apply()
}

fun getServiceState(context: Context): ServiceState {
    val state = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getString(STATE_KEY, ServiceState.STOPPED.name)
    return ServiceState.valueOf(state!!)
}
