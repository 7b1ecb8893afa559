/*
 * Publishes AppEvent values to collectors through a SharedFlow.
 */
package ru.welrovan.ads_tracker

import android.util.Log

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus {
    /**
     * Built with no replay and no buffer, so emit suspends until every current collector takes the
     * event, and events emitted with no collector are lost.
     */
    private val _events = MutableSharedFlow<AppEvent>()
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    suspend fun emitEvent(event: AppEvent) {
        Log.d(TAG, "Emitting event = $event")
        _events.emit(event)
    }

    companion object {
        private const val TAG = "EventBus"
    }
}
