/*
 * Drives one end-to-end run and prints the visible screen after each step. The database settings
 * point the app at a local AdsServer, and MainActivity is launched. Start is pressed and the
 * started service runs until its socket reports connected. Ads are then pushed from the server
 * until the list shows both, and Stop is pressed. describe walks the view tree and reads list rows
 * through boundRow.
 */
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

import ru.welrovan.ads_tracker.stubs.AdsServer

/**
 * Starts the app as Android's launcher does, with Robolectric standing for Android, and prints what
 * the main screen shows. The ads server is the stand-in in stubs/; Start and Stop go to
 * WebSocketService as Android would deliver them. Run it with `mvn test -Dtest=AppLaunch`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        val app = prepareAndroidHost()
        val server = AdsServer(APP_CODE)
        val settingDao = getDB(app).settingDao()
        // server.start's return value is stored as wsHost, and the server is built with the same
        // APP_CODE that is stored as appCode, so the two agree.
        settingDao.upsertAttr(SettingAttr("wsHost", server.start()))
        settingDao.upsertAttr(SettingAttr("appCode", APP_CODE))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== main screen\n" + describe(activity.window.decorView))

        activity.findViewById<Button>(R.id.button_start_calls).performClick()
        // Under Robolectric the click only queues an intent, and runStartedServices delivers it
        // and returns the running service.
        val service = runStartedServices(app)!!
        waitUntil { service.webSocketListener?.connectionOk == true }
        println("== Start pressed: service ${getServiceState(app)}, connected to the ads server stand-in")

        server.push(SAMPLE_ADS)
        // SAMPLE_ADS holds two ads, and the list updates asynchronously after the push, hence the
        // wait for a count of 2.
        waitUntil { activity.findViewById<RecyclerView>(R.id.ads_list_RecView).adapter!!.itemCount == 2 }
        println("== two ads pushed\n" + describe(activity.window.decorView))

        activity.findViewById<Button>(R.id.button_stop_calls).performClick()
        // The Stop intent is delivered the same way, so the state printed next is the one the
        // service recorded.
        runStartedServices(app)
        println("== Stop pressed: service ${getServiceState(app)}")
        server.shutdown()
    }

    private fun describe(root: View): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            // Invisible or gone views are skipped with all their children, so the output matches
            // what is on screen.
            if (view.visibility != View.VISIBLE) return
            // Views that are neither RecyclerView, Button nor ViewGroup, such as plain text views,
            // add nothing.
            when (view) {
                is RecyclerView -> {
                    val adapter = view.adapter!!
                    lines += "ads listed: ${adapter.itemCount}"
                    for (i in 0 until adapter.itemCount) {
                        val row = boundRow(view, i)
                        // Only visible fields of a row are joined, so the second sample ad, with
                        // no old_price or phone, shows fewer parts.
                        lines += "  row: " + listOf(R.id.item_title, R.id.item_price, R.id.item_price_old, R.id.item_phone)
                            .map { row.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
                            .joinToString(" | ") { it.text }
                    }
                }
                is Button -> lines += "button [${view.text}] ${if (view.isEnabled) "enabled" else "disabled"}"
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return lines.joinToString("\n")
    }

    companion object {
        const val APP_CODE = "1:00000000-0000-4000-8000-000000000001"
        const val SAMPLE_ADS = """[{"id":"1001","title":"Велосипед","image":"http://127.0.0.1:9/1.png",
            "url":"https://www.avito.ru/1001","price":"5000","old_price":"6000","phone":"+79990000001"},
            {"id":"1002","title":"Диван","image":"http://127.0.0.1:9/2.png",
            "url":"https://www.avito.ru/1002","price":"12000","description":"Почти новый"}]"""
    }
}
