/*
 * An event payload carrying optional text, which defaults to null.
 */
package ru.welrovan.ads_tracker

data class AppEvent(val text: String? = null)
