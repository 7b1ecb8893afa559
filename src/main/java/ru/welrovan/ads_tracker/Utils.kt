/*
 * Holds standalone helpers with no state kept between calls: list reversal, a browser intent for a
 * URL, clock and day texts, an HTTPS GET wrapped in an RxJava Observable, and the app's version
 * plus the device for a ClientInfo. doRequest does its network work only when subscribed, on the
 * subscribing thread, and reports errors through the stream instead of throwing.
 */
package ru.welrovan.ads_tracker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import io.reactivex.Observable

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import javax.net.ssl.HttpsURLConnection

fun <T> reverseList(list: List<T>): ArrayList<T> {
    // Builds a new ArrayList and leaves the input unchanged: [a, b, c] gives [c, b, a].
    return list.indices.map { list[list.size - 1 - it] }.toCollection(ArrayList())
}

fun openUrlIntent(url: String): Intent {
        val i = Intent(Intent.ACTION_VIEW)
        // Data and type are set together because setData alone clears the type and setType alone
        // clears the data.
        i.setDataAndType(Uri.parse(url), "text/html")
        i.addCategory(Intent.CATEGORY_BROWSABLE)

        return i
}

fun getCurrentTime(): String {
    // 12-hour clock with AM/PM marker in the default locale, e.g. 3:07 PM.
    val formatter = SimpleDateFormat("h:mm a")

    val currentTime = Date()
    return formatter.format(currentTime)
}

fun getTimeForView(ts: Long): String {
    // If the message day is not equal to the current one show the day else do not
    val formatter = SimpleDateFormat("y/M/d")

    val currentDate = Date()
    // Both dates go through the same y/M/d formatter, so the check is by calendar day in the
    // default time zone: a ts from late yesterday differs from today even if it is only minutes
    // old.
    val currentDay = formatter.format(currentDate)

    val tsDate = Date(ts)
    val tsDay = formatter.format(tsDate)

    // Day prefix with a trailing newline only when ts is on another calendar day; today gives "".
    return if (tsDay != currentDay) "$tsDay\n" else ""
}

fun doRequest(url: String): Observable<String> {
    return Observable.create<String> {
        // Non-https URLs fail this cast, and the subscriber receives that as an error.
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        try {
            urlConnection.connect()
            // Any status other than 200, even another 2xx, goes to onError with the status text,
            // so a 404 gives the message Not Found and no value.
            if (urlConnection.responseCode != 200) {
                it.onError(RuntimeException(urlConnection.responseMessage))
            } else {
                // The whole body is read into one string, decoded as UTF-8 by Kotlin's
                // bufferedReader default.
                val body = urlConnection.inputStream.bufferedReader().readText()
                it.onNext(body)
            }
        } finally {
            // Runs on every outcome, so the connection is always released.
            urlConnection.disconnect()
        }
    }
}

fun getClientInfo(context: Context): ClientInfo? {
    // Any failure while reading the package info yields null instead of an exception.
    return try {
        val packageInfo = context.packageManager
            .getPackageInfo(context.packageName, 0)

        // PackageInfoCompat gives the long version code on every API level, and the device part
        // joins brand and model with one space.
        ClientInfo(packageInfo.versionName, PackageInfoCompat.getLongVersionCode(packageInfo), "${Build.BRAND} ${Build.MODEL}")
    } catch (e: Exception) {
        null
    }
}
