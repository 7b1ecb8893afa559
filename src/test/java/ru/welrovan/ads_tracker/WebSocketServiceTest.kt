/*
 * Runs WebSocketService against a local AdsServer, driven as a user would drive it. startListening
 * stores the server's address and appCode, presses Start on a main screen and delivers the intent.
 * tearDown presses Stop while the state is STARTED, so no running service carries into the next
 * test. Socket, coroutine and database work run on other threads, so tests poll with waitUntil.
 */
package ru.welrovan.ads_tracker

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.widget.Button

import java.time.Duration

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.After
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
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

import ru.welrovan.ads_tracker.stubs.AdsServer

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {
    private val appCode = "42:0123abcd-0123-4567-89ab-0123456789ab"
    private lateinit var app: Application
    private lateinit var server: AdsServer
    private val settingDao get() = getDB(app).settingDao()
    private val adsDao get() = getDB(app).adsDao()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        app = prepareAndroidHost()
        // A fresh counter makes the first ad notification take id 101, which
        // pushedAdsAreStoredAndNotified relies on.
        notificationId = NotificationId()
    }

    @After
    fun tearDown() {
        // Stopping through the screen releases the socket and the wake lock, which otherwise would
        // still be held when the next test starts.
        if (getServiceState(app) == ServiceState.STARTED) pressStop()
        // server is lateinit and set only by startListening, and messageRulesSummaryTechAndBadJson
        // never calls it.
        if (::server.isInitialized) server.shutdown()
    }

    /** Starts the stand-in for serverCode, then presses Start on the main screen. */
    private fun startListening(serverCode: String = appCode, handshakeDelayMs: Long = 0): WebSocketService {
        // A serverCode that differs from the stored appCode makes the server refuse the client.
        server = AdsServer(serverCode, handshakeDelayMs)
        settingDao.upsertAttr(SettingAttr("wsHost", server.start()))
        settingDao.upsertAttr(SettingAttr("appCode", appCode))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.button_start_calls).performClick()
        return runStartedServices(app)!!
    }

    /** Presses Stop on a main screen and hands the service the app's intent. */
    private fun pressStop(): WebSocketService? {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<Button>(R.id.button_stop_calls).performClick()
        return runStartedServices(app)
    }

    /**
     * Every ad is sent with preserve 1, and the stored copies are expected to have preserve 0.
     */
    private fun adsJson(vararg ids: String) = ids.joinToString(",", "[", "]") {
        """{"id":"$it","preserve":1,"title":"Ad $it","image":"http://127.0.0.1:9/i.png",""" +
            """"url":"https://www.avito.ru/$it","price":"10","description":"d$it"}"""
    }

    @Test
    fun startConnectsWithAppCodeHalvesAndKeepsSocketWhileActive() {
        // UNDISPATCHED starts collecting before Start is pressed, so the first event, expected to
        // be hello, cannot be missed.
        val hello = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { eventBus.events.first() }
        val service = startListening()

        assertEquals("Подключаемся...", ShadowToast.getTextOfLatestToast())
        assertEquals(ServiceState.STARTED, getServiceState(app))
        // While started, the service holds a wake lock and runs in the foreground with a
        // notification on STATUS_CHANNEL_ID.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(STATUS_CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        assertEquals("hello", runBlocking { withTimeout(5000) { hello.await() } }.text)
        assertTrue(service.webSocketListener!!.connectionOk)

        // Clearing listeningServiceActive in the database alone makes the service drop its socket,
        // with no Stop intent.
        settingDao.upsertAttr(SettingAttr("listeningServiceActive", "false"))
        waitUntil { service.webSocketListener == null }
    }

    @Test
    fun refusedConnectionNotifiesAndStopsTheService() {
        // Both halves of this code differ from the stored appCode, so the server refuses the
        // connection.
        val service = startListening("7:ffffffff-0123-4567-89ab-0123456789ab")
        waitUntil { getServiceState(app) == ServiceState.STOPPED }

        // A refused connection posts notification 10 with this title, resets
        // listeningServiceActive, and the service stops itself.
        assertEquals("Ошибка подключения к сервису", notifications.getNotification(10)
            .extras.getString("android.title"))
        assertEquals("false", settingDao.getAttr("listeningServiceActive")!!.attrVal)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
    }

    @Test
    fun slowHandshakeIsAwaitedAndTheServiceStays() {
        // The handshake takes 1.5 s, and the service has to wait for it rather than report a
        // failure.
        val service = startListening(handshakeDelayMs = 1500)
        waitUntil { service.webSocketListener?.handshakeDone == true }
        // Two more seconds of main-looper time pass with no failure notification, and the service
        // stays started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertNull(notifications.getNotification(10))
        assertEquals(ServiceState.STARTED, getServiceState(app))
        assertTrue(service.webSocketListener!!.connectionOk)
    }

    @Test
    fun pushedAdsAreStoredAndNotified() {
        // a1 already exists with preserve 1 and the title old, and the pushed copy replaces it.
        adsDao.upsertAd(AdItem("a1", null, 1, "old", "i", "u", null, null, null, null, null))
        val service = startListening()
        waitUntil { service.webSocketListener?.connectionOk == true }

        server.push(adsJson("a1", "a2"))
        waitUntil { adsDao.getCount() == 2 && adsDao.getById("a2") != null }

        val stored = adsDao.getById("a1")!!
        // The stored copy has the pushed title, preserve 0, and a ts and date filled in on
        // arrival.
        assertEquals("Ad a1" to 0, stored.title to stored.preserve)
        assertTrue(stored.ts != null && stored.date != null)
        waitUntil { notifications.getNotification(102) != null }
        // Each ad gets its own notification, ids 101 and 102 in arrival order, whose tap opens the
        // ad's url.
        assertEquals("Ad a1", notifications.getNotification(101).extras.getString("android.title"))
        val second = notifications.getNotification(102)
        assertEquals("Ad a2", second.extras.getString("android.title"))
        assertEquals("https://www.avito.ru/a2", shadowOf(second.contentIntent).savedIntent.dataString)
    }

    @Test
    fun messageRulesSummaryTechAndBadJson() {
        // The service is created without onStartCommand, so handleEventBusMessage can be called
        // synchronously.
        val service = Robolectric.buildService(WebSocketService::class.java).create().get()

        // hello, ping and a cut-off JSON array store nothing and post no notification.
        for (text in listOf("hello", "ping", "[{\"id\":")) service.handleEventBusMessage(AppEvent(text))
        assertEquals(0, adsDao.getCount())
        assertEquals(0, notifications.size())

        // Six ads at once give one summary notification, id 2, that opens MainActivity, instead of
        // one notification per ad.
        service.handleEventBusMessage(AppEvent(adsJson("1", "2", "3", "4", "5", "6")))
        assertEquals(6, adsDao.getCount())
        val summary = notifications.getNotification(2)
        assertEquals("+6 новых объявлений", summary.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(summary.contentIntent).savedIntent.component!!.className)
        assertEquals(1, notifications.size())
    }

    @Test
    fun stopReleasesEverythingAndClosesTheSocket() {
        val service = startListening()
        waitUntil { service.webSocketListener?.connectionOk == true }
        // The collector job is kept before Stop so its cancellation can be checked afterwards.
        val collector = service.eventsCollector!!

        // The Stop intent reaches the same instance that Start created.
        assertEquals(service, pressStop())

        assertEquals("Отключаемся...", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(service.webSocketListener)
        assertTrue(collector.isCancelled && service.adsCleaner!!.isCancelled)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
    }

    @Test
    fun cleanupKeepsNewest256CurrentAds() {
        // These are 300 unpreserved ads with ids 001 to 300, plus one preserved ad 000.
        for (i in 1..300) adsDao.upsertAd(AdItem("%03d".format(i), null, 0, "t", "i", "u", null, null, null, null, null))
        adsDao.upsertAd(AdItem("000", null, 1, "kept", "i", "u", null, null, null, null, null))

        startListening()
        // After start, unpreserved ads are trimmed to the newest 256, so 257 rows remain with the
        // preserved one.
        waitUntil { adsDao.getCount() == 257 }

        assertEquals("kept", adsDao.getById("000")!!.title)
        // 300 − 256 = 44, so ids 001 to 044 go and 045 is the oldest unpreserved ad kept.
        assertNull(adsDao.getById("044"))
        assertEquals("045", adsDao.listLastNotPreserved(300).last().id)
    }
}
