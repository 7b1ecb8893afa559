package ru.welrovan.ads_tracker

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = prepareAndroidHost()
    }

    private fun ad(id: String, preserve: Int = 0, phone: String? = null) =
        AdItem(id, 0L, preserve, "Ad $id", "http://127.0.0.1:9/$id.png", "https://www.avito.ru/ad/$id",
            "About $id", "100$id", "200$id", phone, "10:00 AM")

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The titles of the listed ads, each row bound by the app's own adapter. */
    private fun listed(activity: MainActivity): List<String> {
        val recView = activity.findViewById<RecyclerView>(R.id.ads_list_RecView)
        val adapter = recView.adapter!!
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(recView, 0)
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.item_title).text.toString()
        }
    }

    @Test
    fun firstStartWritesDefaultsAndListsNewestAds() {
        val adsDao = getDB(app).adsDao()
        for (id in listOf("1", "3", "2")) adsDao.upsertAd(ad(id))

        val activity = launch()

        val settings = getDB(app).settingDao().getAll().associate { it.attrName to it.attrVal }
        assertEquals(mapOf("listeningServiceActive" to "false", "appCode" to "", "autoCalls" to "false"), settings)
        assertEquals(listOf("Ad 3", "Ad 2", "Ad 1"), listed(activity))
        assertEquals(Manifest.permission.CALL_PHONE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(activity.findViewById<Button>(R.id.button_start_calls).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.button_stop_calls).isEnabled)
    }
}
