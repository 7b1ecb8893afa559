/*
 * Two commands, START and STOP, declared as an enum.
 */
package ru.welrovan.ads_tracker

enum class Actions {
    START, STOP
}
