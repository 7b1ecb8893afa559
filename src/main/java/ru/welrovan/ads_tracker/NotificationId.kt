/*
 * Each read of next returns a new id in a cycle: 101 up to 120, then 100, then 101 again.
 */
package ru.welrovan.ads_tracker

class NotificationId {

    private var current: Int = 100
        get() {
            if (field < end) {
                field += 1
            } else {
                field = start
            }
            return field
        }

    private val start: Int = 100
    private val end: Int = 120

    val next: Int
        get() = current
}
