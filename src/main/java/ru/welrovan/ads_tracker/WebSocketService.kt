/*
 * A foreground service keeps a WebSocket to an ad feed open while a stored setting allows it. It
 * saves the ads that arrive in the local database and posts notifications for them. START and STOP
 * intents drive startService and stopService. startService reads the connection code and host from
 * settings, then launches an event-bus collector, a periodic pruning coroutine and a five-second
 * timer that connects or disconnects the socket according to "listeningServiceActive". Messages
 * reach handleEventBusMessage through the shared eventBus. The isServiceStarted flag is shared by
 * the start guard, the cleaner loop and stopService.
 */
package ru.welrovan.ads_tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

const val NOTIFICATIONS_CHANNEL_ID = "ads_tacker_notifications"
const val STATUS_CHANNEL_ID = "ads_tacker_connection_status"

/**
 * Event texts equal to one of these are dropped by handleEventBusMessage instead of being parsed
 * as ad JSON.
 */
val techMessages = setOf("hello", "ping")

/**
 * Process-wide instances; reassigning one replaces it for every user.
 */
var notificationId = NotificationId()
var eventBus = EventBus()

class WebSocketService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    // Stops a second START from launching duplicate jobs, and keeps the cleaner loop alive until
    // stopService clears it.
    private var isServiceStarted = false
    private var webSocket: WebSocket? = null
    var adsCleaner: Job?=null
    var eventsCollector: Job?=null

    // Replaced on every connection attempt and nulled by stopSocket; its handshakeDone and
    // connectionOk flags decide whether the timer reconnects and whether the startup check gives
    // up.
    var webSocketListener: WelroVanWebSocketListener? = null

    var timer: Timer = Timer()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            if (action == Actions.START.name) {
                startService()
            }else if (action == Actions.STOP.name) {
                stopService()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // can deliver a null intent, which the check above ignores, so the service stays idle
        // until a new START arrives.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun startService() {
        if (isServiceStarted) return
        Toast.makeText(this, "Подключаемся...", Toast.LENGTH_LONG).show()
        isServiceStarted = true
        setServiceState(this, ServiceState.STARTED)

        // keep the CPU awake while the service runs
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
                acquire()
            }
        }

        val db = getDB(applicationContext)
        val adsDao = db.adsDao()
        val settingDao = db.settingDao()
        val appCode = settingDao.getAttr("appCode") ?: SettingAttr("appCode", "")
        val appCodeParts = appCode.attrVal.split(':')
        val userId = appCodeParts[0]
        val userCode = appCodeParts[1]
        val wsHost = settingDao.getAttr("wsHost") ?: SettingAttr("wsHost", "service.example:82")
        val wsUri = "ws://${wsHost.attrVal}/ws/$userId/$userCode"

        // Runs until stopService cancels it, passing each event from the shared bus to
        // handleEventBusMessage.
        eventsCollector = GlobalScope.launch {
            eventBus.events.collect {
                handleEventBusMessage(it)
            }
        }

        // Each pass keeps the first 256 ads of the batch returned by listLastNotPreserved(512) and
        // deletes the rest of that batch; if 300 come back, items 257 to 300 (44 ads) are deleted.
        adsCleaner = GlobalScope.launch(Dispatchers.IO) {
            while (isServiceStarted) {
                launch(Dispatchers.IO) {
                    var counter = 0
                    for (ad in adsDao.listLastNotPreserved(512)){
                        counter++
                        if (counter>256){
                            adsDao.delete(ad)
                        }
                    }
                }
                // 1000*60*5 = 300000 ms, so pruning runs every five minutes.
                delay(1000*60*5)
            }
        }

        // The first run is immediate, then every 5000 ms; the setting is re-read on each tick, so
        // toggling it connects or disconnects within about five seconds.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Log.d(TAG, "checking ws connection: $wsUri")
                val listeningServiceActive = settingDao.getAttr("listeningServiceActive")
                    ?: SettingAttr("listeningServiceActive", "false")
                if (listeningServiceActive.attrVal.toBoolean()) {
                    makeSureWebServiceConnected(wsUri)
                } else {
                    makeSureWebServiceDisconnected()
                }
            }
        }, 0, 5000)

        val notification = createNotification()
        // Promotes the service to the foreground under id 1, using the status-channel notification
        // built above.
        startForeground(1, notification)

        // check if connected, once the handshake has an answer
        GlobalScope.launch(Dispatchers.Main) {
            // The do-while always waits at least one second, then exits once handshakeDone is true
            // or the listener is null (null == false is false). On a failed connection it notifies
            // the user, writes "false" to the setting so the timer stops reconnecting, and stops
            // the service.
            do { delay(1000) } while (webSocketListener?.handshakeDone == false)
            Log.d(TAG, "Checking connection status")
            if (webSocketListener != null && !webSocketListener!!.connectionOk) {
                // Id 10 lies outside 1..9, but the URL is empty, so the notification still opens
                // MainActivity.
                sendNotification("Ошибка подключения к сервису", "Возможно, отсутствует подключение к Интернет. Или не корректно указан кода подключения в настройках.", "", id = 10)
                val listeningServiceActive = settingDao.getAttr("listeningServiceActive")
                    ?: SettingAttr("listeningServiceActive", "false")
                listeningServiceActive.attrVal = "false"
                settingDao.upsertAttr(listeningServiceActive)

                stopService()
            }
        }
    }

    private fun stopService() {
        Toast.makeText(this, "Отключаемся...", Toast.LENGTH_LONG).show()
        // A STOP that arrives before any START only logs here, and the cleanup below runs either
        // way.
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            Log.d(TAG, "Service stopped without being started: ${e.message}")
        }

        makeSureWebServiceDisconnected()
        eventsCollector?.cancel()
        adsCleaner?.cancel()
        timer.cancel()

        // Cleared after the jobs are cancelled, so the cleaner's while check also ends on its next
        // pass.
        isServiceStarted = false
        setServiceState(this, ServiceState.STOPPED)
    }

    // Both channels are registered on every call; creating a channel whose id already exists is
    // accepted by NotificationManager.
    private fun createNotification(): Notification {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "Ads-Tracker"
        val notificationChannel = NotificationChannel(
            NOTIFICATIONS_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.description = "Notifications from Ads-Tracker service"
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)

        val connectionStatusChannelName = "Ads-Tracker Connection Status"
        val connectionStatusNotificationChannel = NotificationChannel(
            STATUS_CHANNEL_ID,
            connectionStatusChannelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        connectionStatusNotificationChannel.description = "Ads-Tracker service connection status"
        connectionStatusNotificationChannel.enableLights(true)
        connectionStatusNotificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(connectionStatusNotificationChannel)

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val builder: Notification.Builder = Notification.Builder(
            this,
            STATUS_CHANNEL_ID
        )

        val notification = builder
            .setContentText("Подключение активно. Ждем новых объявлений...")

            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_baseline_mark_email_read_24)
            .setTicker("Ads-Tracker connection active")
            .build()
        return notification
    }

    private fun startSocket(wsUri: String){
        Log.d(TAG, "starting WebSocket")
        // The two-second ping interval makes OkHttp fail the socket when pongs stop coming; the
        // read and connect timeouts bound how long a stalled connection goes unnoticed.
        val socketOkHttpClient = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(39, TimeUnit.SECONDS)
            .pingInterval(2, TimeUnit.SECONDS)
                .build()
        // A fresh listener per attempt means its handshake and connection flags start clean for
        // the new socket.
        webSocketListener = WelroVanWebSocketListener(this)
        webSocket = socketOkHttpClient.newWebSocket(Request.Builder().url(wsUri).build(), webSocketListener!!)
        socketOkHttpClient.dispatcher.executorService.shutdown()
        Log.d(TAG, "WebSocket created")
    }

    private fun stopSocket(){
        Log.d(TAG, "stopping WebSocket")
        try {
            // 1000 is the normal-closure code; exceptions are swallowed so the references below
            // are always cleared.
            webSocket?.close(1000, null)
        }catch (ex: Exception){}
        webSocket = null
        webSocketListener = null
        Log.d(TAG, "WebSocket stopped")
    }

    // Connects only when there is no listener, or when the last handshake finished without a good
    // connection; while a handshake is pending nothing happens, so the timer never opens a second
    // socket in parallel.
    fun makeSureWebServiceConnected(wsUri: String){
        if (webSocketListener==null) {
            startSocket(wsUri)
        }
        else if (webSocketListener!!.handshakeDone && !webSocketListener!!.connectionOk){
            startSocket(wsUri)
        }
    }

    fun makeSureWebServiceDisconnected(){
        if (webSocketListener!=null)
            stopSocket()
    }

    private fun sendNotification(title:String, description: String, url: String, id: Int) {
        // Ids 1..9 and empty URLs open MainActivity; any other id opens the ad URL through
        // openUrlIntent.
        val pendingIntent = if (id in 1..9 || url.isEmpty()) {
            val notificationIntent = Intent(this, MainActivity::class.java)
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        } else{
            val notificationIntent = openUrlIntent(url)
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        }

        // Compose notification builder
        val builder = NotificationCompat.Builder(this, NOTIFICATIONS_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ads_tracker_mail_24)
        builder.setContentTitle(title)
        builder.setContentText(description)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setContentIntent(pendingIntent)

        val notificationManagerCompat = NotificationManagerCompat.from(this)

        // Send the notification
        notificationManagerCompat.notify(id, builder.build())
        // Each notification is cancelled 30 seconds after posting; because the summary reuses id
        // 2, an earlier timer can remove a newer summary early.
        GlobalScope.launch(Dispatchers.IO){
            // Close the notification after 30 seconds.
            delay(1000*30)
            notificationManagerCompat.cancel(id)
        }
    }

    internal fun handleEventBusMessage(appEvent: AppEvent) {
        val db = getDB(applicationContext)
        val adsDao = db.adsDao()
        if (techMessages.contains(appEvent.text)){
            return
        }
        try{
            // The server's date, ts and preserve values are overwritten before each upsert, so
            // every ad arrives unpreserved with local receive time.
            val adItems = Gson().fromJson(appEvent.text, AdItems::class.java)
            for (ad in adItems){
                ad.date = getCurrentTime()
                ad.ts = System.currentTimeMillis()
                ad.preserve = 0
                adsDao.upsertAd(ad)
            }
            // More than five ads produce one summary under the fixed id 2, for example "+6 новых
            // объявлений"; five or fewer produce one notification each with ids from
            // notificationId.next.
            if (adItems.size > 5){
                sendNotification("новые объявления", "+"+adItems.size+" новых объявлений", "", id=2)
            }
            else{
                for (ad in adItems){
                    sendNotification(ad.title, "Цена: " + ad.price + " р. " + ad.description, ad.url, id=notificationId.next)
                }
            }
        }
        catch (ex: Exception){
            // Malformed JSON or database errors are only logged; ads upserted before the failure
            // stay stored.
            Log.d(TAG, ex.toString())
        }
    }

    companion object {
        private const val TAG: String = "WebSocketService"
    }
}
