@file:JvmName("WebSocketServiceKt")

package ru.welrovan.ads_tracker

const val NOTIFICATIONS_CHANNEL_ID = "ads_tacker_notifications"
const val STATUS_CHANNEL_ID = "ads_tacker_connection_status"

val techMessages = setOf("hello", "ping")

/**
 * Process-wide instances; reassigning one replaces it for every user.
 */
var notificationId = NotificationId()
var eventBus = EventBus()
