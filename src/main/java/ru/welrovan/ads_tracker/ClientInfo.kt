/*
 * App version and device details. toString shows the device and version name, but not the number.
 */
package ru.welrovan.ads_tracker

data class ClientInfo(
    val appVersionName: String,
    val appVersionNumber: Long,
    val deviceInfo: String
) {
    override fun toString(): String {
        return "$deviceInfo, app ver. $appVersionName"
    }
}
