/*
 * Two states, STARTED and STOPPED, declared as an enum.
 */
package ru.welrovan.ads_tracker

enum class ServiceState {
    STARTED, STOPPED
}
