/*
 * Input checks run before settings are saved.
 */
package ru.welrovan.ads_tracker

import kotlin.text.Regex

fun validateAppCode(text: String) = Regex(
    "^[0-9]{1,8}:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
)
    .containsMatchIn(text)

/**
 * Accepts 1 to 3 digits up to 256: "256" passes, "257" fails; the regex keeps toInt from throwing.
 */
fun validateAdsListLimit(text: String) =
        ( Regex("^[0-9]{1,3}$").containsMatchIn(text) && text.toInt() <= 256 )
