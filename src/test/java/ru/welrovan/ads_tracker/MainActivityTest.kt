/*
 * Checks MainActivity and SettingsActivity through the views a user touches. The database,
 * permissions and started activities and services are read back through Robolectric shadows. Each
 * test seeds ads or settings through the DAOs before launch, acts, and asserts on rows built by
 * the list's own adapter. The tests cover first-run defaults, settings checks and the restart they
 * cause, and the Start and Stop intents. They also cover a row's texts and clicks, preserving and
 * bookmarks, swipe delete with undo, and an ads message on eventBus.
 */
package ru.welrovan.ads_tracker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val appCode = "42:0123abcd-0123-4567-89ab-0123456789ab"
    private lateinit var app: Application
    /**
     * These are getters, not stored values, so each use calls getDB with the app set in setUp.
     */
    private val settingDao get() = getDB(app).settingDao()
    private val adsDao get() = getDB(app).adsDao()

    @Before
    fun setUp() {
        app = prepareAndroidHost()
    }

    /**
     * Every text field is built from the id, e.g. id 2 gives price 1002 and old price 2002, so a
     * row's fields can be told apart.
     */
    private fun ad(id: String, preserve: Int = 0, phone: String? = null) =
        AdItem(id, 0L, preserve, "Ad $id", "http://127.0.0.1:9/$id.png", "https://www.avito.ru/ad/$id",
            "About $id", "100$id", "200$id", phone, "10:00 AM")

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup runs create, start and resume, and idling the main looper lets work posted during
        // launch finish before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun row(activity: Activity, position: Int) =
        boundRow(activity.findViewById(R.id.ads_list_RecView), position)

    /**
     * Titles come from freshly bound rows, so the result follows the adapter's current data rather
     * than views on screen.
     */
    private fun listed(activity: Activity): List<String> =
        (0 until activity.findViewById<RecyclerView>(R.id.ads_list_RecView).adapter!!.itemCount)
            .map { row(activity, it).findViewById<TextView>(R.id.item_title).text.toString() }

    private fun Activity.button(id: Int) = findViewById<Button>(id)

    @Test
    fun firstStartWritesDefaultsAndListsNewestAds() {
        // The ads are inserted as 1, 3, 2 but expected back as 3, 2, 1, so the list is not in
        // insertion order.
        for (id in listOf("1", "3", "2")) adsDao.upsertAd(ad(id))

        val activity = launch()

        val settings = settingDao.getAll().associate { it.attrName to it.attrVal }
        // A first start writes exactly these three defaults, and adsListLimit is not among them.
        assertEquals(mapOf("listeningServiceActive" to "false", "appCode" to "", "autoCalls" to "false"), settings)
        assertEquals(listOf("Ad 3", "Ad 2", "Ad 1"), listed(activity))
        assertEquals(Manifest.permission.CALL_PHONE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // With appCode empty, neither button is enabled.
        assertFalse(activity.button(R.id.button_start_calls).isEnabled)
        assertFalse(activity.button(R.id.button_stop_calls).isEnabled)
    }

    @Test
    fun settingsAreCheckedStoredAndRestartMain() {
        for (id in listOf("1", "2", "3")) adsDao.upsertAd(ad(id))
        val main = launch()
        main.button(R.id.button_settings).performClick()
        // The settings screen is started for a result, and Robolectric does not launch it, so its
        // intent is handed to a SettingsActivity built by hand.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        val code = settings.findViewById<EditText>(R.id.settings_app_code)
        val limit = settings.findViewById<EditText>(R.id.settings_ads_list_limit)
        val codeError = settings.findViewById<View>(R.id.app_code_validation_error)
        val limitError = settings.findViewById<View>(R.id.ads_list_limit_validation_error)
        // With no adsListLimit stored, the field shows 20.
        assertEquals("" to "20", code.text.toString() to limit.text.toString())

        // The switch stores autoCalls at once, without the save button.
        settings.findViewById<SwitchMaterial>(R.id.switch_auto_calls).performClick()
        assertEquals("true", settingDao.getAttr("autoCalls")!!.attrVal)

        code.setText(appCode)
        // A valid code with a limit of 257 shows only the limit error.
        limit.setText("257")
        settings.button(R.id.settings_button).performClick()
        assertEquals(View.INVISIBLE to View.VISIBLE, codeError.visibility to limitError.visibility)
        // An uppercase UUID fails the code check, and while any field is invalid nothing is stored
        // and the screen stays open.
        code.setText("42:0123ABCD-0123-4567-89ab-0123456789ab")
        limit.setText("2")
        settings.button(R.id.settings_button).performClick()
        assertEquals(View.VISIBLE, codeError.visibility)
        // appCode is still the empty first-start default, and adsListLimit has no row at all.
        assertEquals("" to null, settingDao.getAttr("appCode")!!.attrVal to settingDao.getAttr("adsListLimit"))
        assertFalse(settings.isFinishing)

        code.setText(appCode)
        settings.button(R.id.settings_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
        assertEquals(appCode to "2", settingDao.getAttr("appCode")!!.attrVal to settingDao.getAttr("adsListLimit")!!.attrVal)

        // RESULT_OK makes the main screen finish and start itself again. The new screen lists only
        // two ads because of the limit of 2, and enables Start because appCode is set.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent())
        assertTrue(main.isFinishing)
        val restart = shadowOf(main).nextStartedActivity
        val restarted = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(listOf("Ad 3", "Ad 2"), listed(restarted))
        assertTrue(restarted.button(R.id.button_start_calls).isEnabled)
    }

    @Test
    fun startAndStopStoreTheStateAndAskForTheService() {
        settingDao.upsertAttr(SettingAttr("appCode", appCode))
        val main = launch()
        val start = main.button(R.id.button_start_calls)
        val stop = main.button(R.id.button_stop_calls)
        assertEquals(true to false, start.isEnabled to stop.isEnabled)

        // Start stores listeningServiceActive as true, sends the START intent and swaps which
        // button is enabled.
        start.performClick()
        assertEquals("true", settingDao.getAttr("listeningServiceActive")!!.attrVal)
        assertEquals(Actions.START.name, shadowOf(app).nextStartedService.action)
        assertEquals(false to true, start.isEnabled to stop.isEnabled)

        // With the stored ServiceState still STOPPED, Stop sends no intent, and only the setting
        // and the buttons change.
        stop.performClick()
        assertEquals("false", settingDao.getAttr("listeningServiceActive")!!.attrVal)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(true to false, start.isEnabled to stop.isEnabled)

        start.performClick()
        shadowOf(app).clearStartedServices()
        // Marking the service STARTED is what makes the next Stop send a STOP intent.
        setServiceState(app, ServiceState.STARTED)
        stop.performClick()
        assertEquals(Actions.STOP.name, shadowOf(app).nextStartedService.action)

        // A launch with listeningServiceActive already true sends START by itself and opens with
        // Stop enabled.
        settingDao.upsertAttr(SettingAttr("listeningServiceActive", "true"))
        val again = launch()
        assertEquals(Actions.START.name, shadowOf(app).nextStartedService.action)
        assertEquals(false to true, again.button(R.id.button_start_calls).isEnabled to again.button(R.id.button_stop_calls).isEnabled)
    }

    @Test
    fun adRowShowsTheAdCallsItsPhoneAndOpensItsMobilePage() {
        // Three days back, so the date text carries a day prefix before the stored time.
        val ts = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L
        adsDao.upsertAd(AdItem("2", ts, 0, "Велосипед", "http://127.0.0.1:9/2.png", "https://www.avito.ru/moskva/2",
            "Почти новый", "5000", "6000", "+79990000002", "9:15 AM"))
        // This ad has no timestamp, prices or phone, and serves as the bare row checked at the
        // end.
        adsDao.upsertAd(AdItem("1", null, 0, "Ad 1", "http://127.0.0.1:9/1.png", "u", null, null, null, null, null))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val main = launch()
        val full = row(main, 0)
        fun View.text(id: Int) = findViewById<TextView>(id)
        // The date view joins getTimeForView's day prefix with the stored time, and both prices
        // get a p. suffix.
        assertEquals(listOf("Велосипед", "Почти новый", SimpleDateFormat("y/M/d").format(Date(ts)) + "\n9:15 AM", "5000 p.", "6000 p."),
            listOf(R.id.item_title, R.id.item_description, R.id.item_date, R.id.item_price, R.id.item_price_old).map { full.text(it).text.toString() })
        assertTrue(full.text(R.id.item_price_old).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)

        // With CALL_PHONE granted, tapping the phone starts ACTION_CALL to a tel: URI of that
        // number.
        full.text(R.id.item_phone).performClick()
        val call = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:+79990000002", call.action to call.dataString)
        full.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://m.avito.ru/moskva/2", open.action to open.dataString)
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        full.text(R.id.item_phone).performClick()
        // With the permission denied, the phone tap starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)

        val bare = row(main, 1)
        // A missing phone or price leaves that view INVISIBLE, so it keeps its space in the row.
        assertEquals(List(3) { View.INVISIBLE }, listOf(R.id.item_phone, R.id.item_price, R.id.item_price_old).map { bare.text(it).visibility })
    }

    @Test
    fun preserveButtonKeepsAdsAndBookmarksListThem() {
        for (id in listOf("1", "2")) adsDao.upsertAd(ad(id))
        adsDao.upsertAd(ad("3", preserve = 1))
        val main = launch()
        // Row 1 is ad 2, since ad 3 comes first.
        val preserve = row(main, 1).findViewById<Button>(R.id.item_preserve)
        // An unpreserved ad's button is gray, and each click flips preserve in the database and
        // the color between gray and green_500.
        assertEquals(Color.GRAY, (preserve.background as ColorDrawable).color)

        preserve.performClick()
        assertEquals(1, adsDao.getById("2")!!.preserve)
        assertEquals(ContextCompat.getColor(app, R.color.green_500), (preserve.background as ColorDrawable).color)
        preserve.performClick()
        assertEquals(0 to Color.GRAY, adsDao.getById("2")!!.preserve to (preserve.background as ColorDrawable).color)
        // The third click preserves ad 2 again, so the bookmarks list ads 2 and 3.
        preserve.performClick()

        main.button(R.id.button_list_bookmarks).performClick()
        assertEquals(setOf("Ad 2", "Ad 3"), listed(main).toSet())
        // In bookmark mode, the button back to the last ads shows and the bookmarks button is
        // gone.
        assertEquals(View.VISIBLE to View.GONE, main.button(R.id.button_list_last).visibility to main.button(R.id.button_list_bookmarks).visibility)
        main.button(R.id.button_list_last).performClick()
        // The full list comes back in its usual order, preserved ads included.
        assertEquals(listOf("Ad 3", "Ad 2", "Ad 1"), listed(main))
    }

    @Test
    fun swipeRightDeletesAndSnackbarActionRestores() {
        for (id in listOf("1", "2")) adsDao.upsertAd(ad(id))
        val main = launch()
        val recView = main.findViewById<RecyclerView>(R.id.ads_list_RecView)
        // The swipe handler is the list's first item decoration, and its callback is read by
        // reflection from ItemTouchHelper's private field.
        val helper = recView.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.SimpleCallback
        val holder = recView.findViewHolderForAdapterPosition(0)!!
        // Only a right swipe is allowed.
        assertEquals(ItemTouchHelper.RIGHT, callback.getSwipeDirs(recView, holder))

        // Row 0 is ad 2, the newest, so calling onSwiped directly removes it without a real
        // gesture.
        callback.onSwiped(holder, ItemTouchHelper.RIGHT)
        // Idling the main looper lets the work started by the swipe finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(adsDao.getById("2"))
        assertEquals(listOf("Ad 1"), listed(main))
        val snackbar = main.window.decorView
        // The Snackbar is found through the window's decor view, and its text names the deleted
        // title.
        assertEquals("Удалено: Ad 2", snackbar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        val restore = snackbar.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Восстановить", restore.text.toString())

        // The action puts ad 2 back at the top of the list.
        restore.performClick()
        assertEquals(listOf("Ad 2", "Ad 1"), listed(main))
    }

    @Test
    fun adsMessageRefreshesTheListAndAutoCallsTheLastPhone() {
        settingDao.upsertAttr(SettingAttr("autoCalls", "true"))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val main = launch()
        val players = mutableListOf<MediaPlayer>()
        // Every player created is collected and reports a 60-second length, so the sound played on
        // a message can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val ads = listOf(ad("1", phone = "+71"), ad("2", phone = "+72"), ad("3"))
        // The ads go into the database directly, since no service runs in this test.
        ads.forEach { adsDao.upsertAd(it) }

        // The message is the ads list as JSON, emitted on eventBus from a coroutine.
        GlobalScope.launch { eventBus.emitEvent(AppEvent(Gson().toJson(ads))) }
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // The list waits a second for the service to store the ads, and the main thread runs meanwhile.
        assertEquals(listOf<String>(), listed(main))
        waitUntil { listed(main).size == 3 }

        val call = shadowOf(main).nextStartedActivity
        // Ad 3 has no phone, so the call goes to ad 2's number, the last one given.
        assertEquals(Intent.ACTION_CALL to "tel:+72", call.action to call.dataString)
        // One message starts only one call.
        assertNull(shadowOf(main).nextStartedActivity)
        val sound = shadowOf(players.single())
        assertEquals("android.resource://ru.welrovan.ads_tracker/2131689472", sound.sourceUri.toString())
        // The sound is an android.resource URI in the app's package, and its player has been
        // started.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.state)

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        val denied = ad("4", phone = "+74").also { adsDao.upsertAd(it) }
        GlobalScope.launch { eventBus.emitEvent(AppEvent(Gson().toJson(listOf(denied)))) }
        waitUntil { listed(main).size == 4 }
        // With the permission denied, the list still grows to four ads but no call starts.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
