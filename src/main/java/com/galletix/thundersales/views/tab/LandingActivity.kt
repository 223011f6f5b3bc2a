/*
 * Acts as the launch screen: it reads an optional deep link carrying a code and company id, shows
 * localized loading text, then either goes straight to MainActivity or runs a startup sync first.
 * The sync runs in a coroutine on the main dispatcher and switches to IO for API calls. It checks,
 * in order, the user's active status, a server-reported app version, then the FCM token, user info
 * and notifications. Each path ends at MainActivity, a forced logout to LoginActivity, or an
 * update dialog whose buttons decide what happens next, with the "MyPref" preferences holding the
 * language, skipped-version state and FCM flags these steps share.
 */
package com.galletix.thundersales.views.tab

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppIcon
import com.galletix.thundersales.constant.kMobileSyncLogUserInfo
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.MobileSyncLog
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.AppManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.service.MyFirebaseMessagingService
import com.galletix.thundersales.views.modules.login.LoginActivity
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LandingActivity : Activity() {

    private lateinit var db: DatabaseManager
    lateinit var api: APIManager
    private lateinit var app: AppManager
    private lateinit var setM: SettingManager
    lateinit var prefs: SharedPreferences

    private lateinit var appImgView: ImageView
    private lateinit var titleTxtView: TextView
    private lateinit var detailTxtView: TextView

    /**
     * Handle of the startup sync coroutine started in performSyncData.
     */
    private var job: Job? = null
    private var language: String = "en"

    /**
     * Code taken from a deep link; staying empty means a normal launch, and onStart branches on
     * exactly that.
     */
    private var stkCode: String = ""
    /**
     * Company id from the same link, passed with stkCode to MainActivity; stays 0 unless a link
     * sets both.
     */
    private var compId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        initObject()
        initData()
        initView()
        // The launch intent goes through the same parsing as later intents, so a deep link that
        // starts the activity fills stkCode before onStart runs.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only VIEW intents are parsed, and both fields are set together: a link whose comp_id is
        // missing or not an integer (e.g. comp_id=abc) leaves both unchanged even if code is
        // present.
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            val data: Uri? = intent.data
            if (data != null) {
                val token = data.getQueryParameters("code").firstOrNull()
                val sub = data.getQueryParameters("comp_id").firstOrNull()?.toIntOrNull()
                if (token != null && sub != null) {
                    stkCode = URLDecoder.decode(token, "UTF-8")
                    compId = sub
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A deep link skips the whole sync and goes straight to the user check and MainActivity.
        if (stkCode.isNotEmpty()) {
            goToMainActivity()
        } else {
            performSyncData()//get Notification
        }
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        // The database must exist before goToMainActivity queries user info.
        db.createDatabase()
        this.api = APIManager(this)
        this.app = AppManager.getInstance(this)
        this.setM = SettingManager.getInstance(this)
        this.prefs = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // SSL setup happens here, before any API call the sync makes.
        NetworkManager.initializeSSLContext(this)
    }

    private fun initData() {
        // The saved language, default "en", is applied before the views are built.
        language = prefs.getString("lan", "en").toString()
        MyUtils.changeLanguage(this, language)
    }

    private fun initView() {
        appImgView = findViewById(R.id.appImgView)
        appImgView.setImageResource(kAppIcon)

        titleTxtView = findViewById(R.id.titleTxtView)
        detailTxtView = findViewById(R.id.detailTxtView)

        // A copy of the configuration with the saved locale gives a Resources that returns strings
        // for that language.
        val conf: Configuration = Configuration(resources.configuration)
        conf.setLocale(Locale(language))

        val localizedContext = Resources(assets, resources.displayMetrics, conf)
        detailTxtView.text = localizedContext.getString(R.string.landing_str_loading_dtl)

        val localized_loading = localizedContext.getString(R.string.landing_str_loading)
        // The title shows the localized loading word followed by three dots.
        titleTxtView.text = "${localized_loading}..."
    }

    private fun goToMainActivity() {
        //check is user inactive
        val users = db.getAllUserInfo("")
        // An empty user list is not treated as all inactive, so it falls through to MainActivity.
        if (users.isNotEmpty()) {
            var isAllUserInactive = 0
            for (user in users) {
                if (user.active == 0) { //0 = inactive
                    isAllUserInactive += 1
                }
            }

            // Logout happens only when every user has active == 0; e.g. with 3 users of which 2
            // are inactive, 2 != 3 and the app proceeds.
            if (isAllUserInactive == users.size) {
                performUserLogout()
                return
            }
        }

        val intent = Intent(applicationContext, MainActivity::class.java)
        // finish() below removes the landing screen so Back from MainActivity does not return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        // Extras are added only for a deep link launch.
        if (stkCode.isNotEmpty()) {
            intent.putExtra("stkCode", stkCode)
            intent.putExtra("comp_id", compId)
        }
        startActivity(intent)
        finish()
    }

    //**********  For Sync Data  **********
    private fun performSyncData() {

        // Runs on the main dispatcher so dialogs and navigation can be called directly, while
        // network work is moved to IO with withContext.
        job = GlobalScope.launch(Dispatchers.Main) {

            // An offline launch skips every check and goes straight to the user check and
            // MainActivity.
            if (!NetworkManager.isOnline(this@LandingActivity)) {
                goToMainActivity()
                return@launch
            }

            var isKickUser = false
            val latch = CountDownLatch(0)
            //** get user status
            withContext(Dispatchers.IO) {
                api.getIsActiveFromAPI {
                    isKickUser = it
                    latch.countDown();
                }
                latch.await()
            }
            // A true result from the status call ends the sync with a logout.
            if (isKickUser) {
                performUserLogout()
                return@launch
            }

            //**check new version
            var isHaveNewVersion = false
            withContext(Dispatchers.IO) {
                api.getMobileSetting { arr ->
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val jsonObj = arr.getJSONObject(i)
                            val id = jsonObj.optInt("id", 0)

                            // Only the entry with id 5 is used; the loop stops after it whether or
                            // not an update is found.
                            if (id == 5) {
                                val isForce = jsonObj.optInt("status", 0)
                                val version = jsonObj.optString("version", "")

                                //skip a version the user chose to skip
                                val isOldVersion = prefs.getString("newVersion", "")!!
                                var isSkipVersion = prefs.getBoolean("isSkipVersion", false)
                                // If the user skipped exactly this version, nothing is saved and
                                // no dialog appears; a different version falls through and resets
                                // the skip flag below.
                                if (isOldVersion == version && isSkipVersion) {
                                    break
                                }

                                // The server version and force status are saved and the skip flag
                                // cleared, so the Skip button later only has to set the flag.
                                val editor = prefs.edit()
                                editor.putString("newVersion", version)
                                editor.putInt("isForceUpdate", isForce)
                                editor.putBoolean("isSkipVersion", false)
                                editor.apply()

                                val currentVersion = "3.2.7"
                                // Versions are compared segment by segment as numbers, e.g.
                                // "3.10.0" is above "3.2.7".
                                val cmp = compareVersions(version, currentVersion)
                                // A null result, from any non-numeric segment such as "3.2a",
                                // shows no dialog.
                                if (cmp != null) {
                                    if (cmp > 0) {
                                        runOnUiThread {
                                            if (!isFinishing) {  // Check if activity is still active
                                                val isForce = (isForce == 1)
                                                showUpdateVersionDialog(isForce, version)
                                            }
                                        }
                                        isHaveNewVersion = true
                                    }
                                }
                                break
                            }
                        }
                    }

                    latch.countDown();
                }
                latch.await()
            }
            // Once the update dialog is shown, its buttons take over any navigation, so the sync
            // stops here.
            if (isHaveNewVersion) {
                return@launch
            }

            //get fcm token
            withContext(Dispatchers.IO) {
                // Token handling, user info, the sync log entry and notifications all run on IO
                // before moving on.
                getFCMToken() //get fcm token

                api.getUserInfoFromAPI()
                // Records that user info was synced, titled with the log entry's own name.
                saveSyncLog(kMobileSyncLogUserInfo, kMobileSyncLogUserInfo.name)
                api.getAppNotification()
                // syncResult is cleared to an empty string before leaving the landing screen.
                api.syncResult = ""
            }
            goToMainActivity()
            return@launch
        }
    }

    private fun saveSyncLog(syncLog: MobileSyncLog, title: String) {
        val syncLogDtl = SyncLogDtl()
        // The detail row links to its sync log by id and is stamped with today's date from
        // MyUtils.
        syncLogDtl.sync_id = syncLog.id
        syncLogDtl.title = title
        syncLogDtl.sync_time = MyUtils.getTodayDate()
        db.insertIntoMobileSyncLogDtl(syncLogDtl)
    }

    private fun compareVersions(a: String, b: String): Int? {
        // map is inline, so return null leaves compareVersions at the first segment that is not an
        // integer.
        val pa = a.split(".").map { it.toIntOrNull() ?: return null }
        val pb = b.split(".").map { it.toIntOrNull() ?: return null }
        // Shorter versions are padded with zeros: "3.2" vs "3.2.0" compares 3=3, 2=2, 0=0 and
        // returns 0, while "3.2.8" vs "3.2.7" returns a positive value at the third segment.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }


    //**********  if User kicked out  **********
    private fun performUserLogout() {
        // Clearing MyPref removes every stored key, including the language, FCM token and
        // version-skip state, not only the session.
        val sharedPref: SharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.clear()
        editor.apply()

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Session Expired")
        // Not cancelable, so Close is the only way out and it always leads to LoginActivity.
        alert.setMessage("You have been kicked out by system").setCancelable(false)
            .setNegativeButton("Close")
            { dialog, _ ->
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(intent)
                finish()
                dialog.cancel()
            }
        val alert11 = alert.create()
        alert11.show()
    }

    //**********  Show Update Version  **********
    fun showUpdateVersionDialog(isForce: Boolean, newVersion: String) {
        //There is a newer version (x.x.x) available for update.
        var dialogMsg = String.format("There is a newer version (%s) available for update.", newVersion)
        val alert = AlertDialog.Builder(this)
        alert.setTitle("New Version Available")
        alert.setMessage(dialogMsg).setCancelable(false)
            .setPositiveButton("Update Now") { _, _ ->
                MyUtils.openStore(this, app)
            }

        // A forced update gets neither Ask Later nor Skip, and with setCancelable(false) the
        // dialog cannot be dismissed by Back or outside taps.
        if (!isForce) {
            alert.setNegativeButton("Ask Later")
            { dialog, _ ->
                goToMainActivity()
                dialog.cancel()
            }

            // Skip only sets the flag; the version itself was saved as newVersion during the sync,
            // so the next launch matches both and suppresses the dialog until the server reports
            // another version.
            alert.setNeutralButton("Skip")
            { dialog, _ ->
                val editor = prefs.edit()
                editor.putBoolean("isSkipVersion", true)
                editor.apply()
                goToMainActivity()
                dialog.cancel()
            }
        }

        val alert11 = alert.create()
        alert11.show()
    }


    //**********  Upload FCMToken for FB push notification  **********
    fun getFCMToken() {
        //only when FCMToken is empty
        val sharedPref: SharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val fcm_token: String = sharedPref.getString("fcm_token", "")!!

        val fbService = MyFirebaseMessagingService()
        // Everything below is skipped once a token is stored; the upload runs only if no earlier
        // upload was flagged and the device is online.
        if (fcm_token == "") {
            fbService.getFBDeviceToken()

            val isUploadFCMToken = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("isUploadFCMToken", false)
            if (isUploadFCMToken != true) {
                if (NetworkManager.isOnline(this)){
                    api.postFCMTokenAPI()
                }
            }
        }
    }


    //******************************
    override fun onBackPressed() {
        // Back asks for confirmation: Yes finishes the activity, No just closes the dialog.
        val alert: AlertDialog.Builder = AlertDialog.Builder(this)
        alert.setMessage(getString(R.string.str_exit)).setCancelable(false)
                .setPositiveButton(getString(R.string.action_yes)) { _, _ ->
                    finish()
                }
                .setNegativeButton(getString(R.string.action_no)) { dialog, _ ->
                    dialog.cancel()
                }
        val alertD = alert.create()
        alertD.show()
    }
}
