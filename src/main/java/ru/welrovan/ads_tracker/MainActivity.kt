/*
 * Shows stored ads in a list, lets the user start and stop the listening service, and reacts to
 * ads that arrive on the event bus. onCreate reads or seeds the settings rows, wires the buttons
 * to the service and to the list mode, adds swipe-to-delete with undo, and starts a coroutine that
 * collects eventBus events. Each event is parsed as JSON ads. If the autoCalls setting is on and
 * an ad carries a phone, a sound plays and a call is placed, and then the list is redrawn. Which
 * list is on screen is tracked only by which of the two list buttons is visible.
 */
package ru.welrovan.ads_tracker

import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var vStartCallsButton: Button
    private lateinit var vStopCallsButton: Button
    private lateinit var vSettingButton: Button
    private lateinit var vBookmarksButton: Button
    private lateinit var vListLastButton: Button
    private lateinit var vRecView: RecyclerView
    /**
     * Handle to the coroutine that collects eventBus events, kept so onDestroy can cancel it;
     * otherwise collection would go on after the activity is gone.
     */
    private var eventsCollector: Job? = null

    /**
     * Sends the action name to WebSocketService as the intent action. A STOP is dropped when
     * getServiceState already reports STOPPED. On API 26 and above the intent goes through
     * startForegroundService and returns early; below that it goes through startService.
     */
    private fun actionOnService(action: Actions) {
        if (getServiceState(this) == ServiceState.STOPPED && action == Actions.STOP) return
        Intent(this, WebSocketService::class.java).also {
            it.action = action.name
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Starting the service in >=26 Mode")
                startForegroundService(it)
                return
            }
            Log.d(TAG, "Starting the service in < 26 Mode")
            startService(it)
        }
    }

    private fun checkPhonePermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CALL_PHONE), 101)
        }
    }

    /**
     * Builds a new adapter and layout manager from the database on every call. With preserved=true
     * it shows up to 50 preserved ads from offset 0. Otherwise it shows the newest ads up to the
     * adsListLimit setting, which falls back to "20" in memory when the row is missing. A stored
     * value that is not numeric makes toInt throw.
     */
    private fun showRecView(preserved: Boolean = false) {
        val db = getDB(this.applicationContext)
        val adsDao = db.adsDao()

        val adsListLimit = db.settingDao().getAttr("adsListLimit")
            ?: SettingAttr("adsListLimit", "20")


        val adsList = if (preserved) {
            adsDao.listPreserved(50, 0)
        } else {
            adsDao.listLast(adsListLimit.attrVal.toInt())
        }
        vRecView.adapter = RecAdapter(adsList)
        vRecView.layoutManager = LinearLayoutManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d(TAG, "Был запущен onCreate")

        checkPhonePermissions()

        val settingDao = getDB(applicationContext).settingDao()

        // Инициализируем настройки, если их нет
        val listeningServiceActive =
            settingDao.getAttr("listeningServiceActive") ?: SettingAttr(
                "listeningServiceActive",
                "false"
            ).also { settingDao.upsertAttr(it) }
        // The appCode default is an empty string and is written back, so the row exists on later
        // launches.
        val appCode =
            settingDao.getAttr("appCode") ?: SettingAttr("appCode", "").also { settingDao.upsertAttr(it) }
        val autoCalls = settingDao.getAttr("autoCalls") ?: SettingAttr("autoCalls", "false").also { settingDao.upsertAttr(it) }
        // Unlike the rows above, this default is not stored. The swipe callback keeps this
        // snapshot, while showRecView reads the setting again each time.
        val adsListLimit = settingDao.getAttr("adsListLimit") ?: SettingAttr("adsListLimit", "20")

        vSettingButton = findViewById(R.id.button_settings)
        vBookmarksButton = findViewById(R.id.button_list_bookmarks)
        vStartCallsButton = findViewById(R.id.button_start_calls)
        vStopCallsButton = findViewById(R.id.button_stop_calls)
        vListLastButton = findViewById(R.id.button_list_last)
        vRecView = findViewById(R.id.ads_list_RecView)

        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires. On RESULT_OK the activity finishes and relaunches its own intent, so the
        // settings read in onCreate are loaded again.
        settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                // Перезапускаем активити, чтобы применить изменения настроек
                val intent = this.intent
                this.finish()
                this.startActivity(intent)
            }
        }

        vSettingButton.setOnClickListener {
            val i = Intent(this, SettingsActivity::class.java)
            settingsLauncher.launch(i)
        }

        // Only one of the two list buttons is visible at a time. onSwiped uses that visibility to
        // decide which list is shown, so each toggle must stay in step with the argument passed to
        // showRecView.
        vBookmarksButton.setOnClickListener {
            vListLastButton.visibility = View.VISIBLE
            vBookmarksButton.visibility = View.GONE
            showRecView(true)
        }
        vListLastButton.setOnClickListener {
            vListLastButton.visibility = View.GONE
            vBookmarksButton.visibility = View.VISIBLE
            showRecView(false)
        }

        // If listening was left on, the service is started again and only Stop is enabled.
        // Otherwise Stop is disabled and Start keeps its layout state.
        if (listeningServiceActive.attrVal.toBoolean()) {
            actionOnService(Actions.START)
            vStopCallsButton.isEnabled = true
            vStopCallsButton.isClickable = true
            vStartCallsButton.isEnabled = false
            vStartCallsButton.isClickable = false
        } else {
            vStopCallsButton.isEnabled = false
            vStopCallsButton.isClickable = false
        }

        // Both listeners change the same captured listeningServiceActive object and upsert it, so
        // the stored flag always follows the last button pressed.
        vStartCallsButton.setOnClickListener {
            vStartCallsButton.isEnabled = false
            vStartCallsButton.isClickable = false
            vStopCallsButton.isEnabled = true
            vStopCallsButton.isClickable = true
            listeningServiceActive.attrVal = "true"
            settingDao.upsertAttr(listeningServiceActive)

            actionOnService(Actions.START)
        }

        vStopCallsButton.setOnClickListener {
            vStartCallsButton.isEnabled = true
            vStartCallsButton.isClickable = true
            vStopCallsButton.isEnabled = false
            vStopCallsButton.isClickable = false
            listeningServiceActive.attrVal = "false"
            settingDao.upsertAttr(listeningServiceActive)

            actionOnService(Actions.STOP)
        }

        // This check runs after the branch above, so an invalid app code disables both buttons
        // whatever the stored flag says. Any service start made above has already been sent.
        if (!validateAppCode(appCode.attrVal)) {
            vStartCallsButton.isEnabled = false
            vStartCallsButton.isClickable = false
            vStopCallsButton.isEnabled = false
            vStopCallsButton.isClickable = false
        }

        // Drag flags are 0 and onMove returns false, so only right swipes are handled.
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            // Loads the same list the screen is showing again and indexes it by the adapter
            // position. For example, swiping position 3 in the last-20 view deletes adsList[3] and
            // redraws. The undo action upserts that same object back and redraws the same mode.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val preserved = vListLastButton.visibility == View.VISIBLE

                val application = applicationContext
                val db = getDB(application)
                val adsDao = db.adsDao()
                val adsList = if (preserved) {
                    adsDao.listPreserved(50, 0)
                } else {
                    adsDao.listLast(adsListLimit.attrVal.toInt())
                }
                val deletedItem = adsList[viewHolder.adapterPosition]
                adsDao.delete(deletedItem)
                showRecView(preserved)

                Snackbar.make(
                    vRecView,
                    "Удалено: ${deletedItem.title}",
                    Snackbar.LENGTH_LONG
                )
                    .setAction("Восстановить") {
                        adsDao.upsertAd(deletedItem)
                        showRecView(preserved)
                    }
                    .show()
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(vRecView)

        // Collects on the main dispatcher, so handleEventBusMessage can update views and start
        // activities directly.
        eventsCollector = GlobalScope.launch(Dispatchers.Main) {
            eventBus.events.collect {
                handleEventBusMessage(it)
            }
        }
    }

    /**
     * Events whose text is in techMessages are ignored. The text is parsed as AdItems, and the
     * last item with a non-null phone wins; items with phones A, null, B give B. A parse failure
     * logs the error and returns without redrawing.
     */
    private suspend fun handleEventBusMessage(appEvent: AppEvent) {

        if (appEvent.text in techMessages) return

        var phoneToCall: String? = null

        val application = applicationContext
        val db = getDB(application)
        val settingDao = db.settingDao()

        try {
            val newAds = Gson().fromJson(appEvent.text, AdItems::class.java)
            for (item in newAds) {
                // Запоминаем номер телефона последнего объявления, где он указан
                if (item.phone != null) phoneToCall = item.phone
            }
        } catch (ex: Exception) {
            Log.d(TAG, ex.toString())
            return
        }

        if (phoneToCall != null) {
            // autoCalls is read from the database on every event, so changing it takes effect
            // without a restart. A missing row gives null, and null.toBoolean() is false.
            if (settingDao.getAttr("autoCalls")?.attrVal.toBoolean()) {
                // Builds an android.resource URI from the package name and the raw resource id of
                // new_ad.
                val sound: Uri =
                    Uri.parse("android.resource://" + packageName + "/" + R.raw.new_ad)
                val ringtone = RingtoneManager.getRingtone(application, sound)
                ringtone.play()

                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:" + phoneToCall)
                // The ringtone has already played; the call is started only if CALL_PHONE is
                // granted at this moment.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent)
                }
            }
        }
        // Waits one second, then redraws in the default newest-ads mode, whichever list button is
        // visible.
        delay(1000L)
        showRecView()
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "Был запущен onStart")
        // Redraws the newest-ads list each time the activity becomes visible, also in the default
        // mode.
        showRecView()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Был запущен onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "Был запущен onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "Был запущен onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the eventBus collection started in onCreate; without this, the GlobalScope job
        // would outlive the activity.
        eventsCollector?.cancel()
        Log.d(TAG, "Был запущен onDestroy")
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
