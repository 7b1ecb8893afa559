package ru.welrovan.ads_tracker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android's launcher does, with Robolectric standing for Android, and prints what
 * the main screen shows. Run it with `mvn test -Dtest=AppLaunch`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        prepareAndroidHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(describe(activity.window.decorView))
    }

    private fun describe(root: View): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is RecyclerView -> {
                    lines += "ads listed: ${view.adapter?.itemCount ?: 0}"
                    for (i in 0 until view.childCount) {
                        val row = view.getChildAt(i)
                        val text = listOf(R.id.item_title, R.id.item_price, R.id.item_date)
                            .joinToString(" | ") { row.findViewById<TextView>(it).text }
                        lines += "  row: $text"
                    }
                }
                is Button -> lines += "button [${view.text}] ${if (view.isEnabled) "enabled" else "disabled"}"
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return lines.joinToString("\n")
    }
}
