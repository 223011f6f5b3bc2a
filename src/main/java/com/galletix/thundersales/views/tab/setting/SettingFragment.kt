/*
 * Builds the settings screen as one sectioned RecyclerView list and routes each row tap to an
 * activity, a dialog or a background job. initData fills the per-section title lists from string
 * resources, and generateSectionList flattens them into listSectionArrayList as a header entry
 * followed by its child entries. The inner SettingAdapter reads that shared list to pick a layout
 * per position, and dispatches taps by comparing each row's title against the same string
 * resources. The fragment also keeps the image-download progress counters shown on the download
 * row, a Picasso instance with its own disk cache, and a Dropbox credential in the
 * "dropbox-sample" preferences, which onResume saves once the OAuth flow returns. Jobs such as
 * data reset, database checking, logout and image download show a dialog and then launch a
 * coroutine on the main dispatcher.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.DbxClientV2
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.models.SectionChild
import com.galletix.thundersales.models.SectionHeader
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.AppManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.service.DropboxApi
import com.galletix.thundersales.views.tab.home.thunderSalesWeb.ThunderSalesWebActivity
import com.galletix.thundersales.views.tab.setting.configuration.ConfigurationActivity
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.helpcenter.HelpCenterActivity
import com.galletix.thundersales.views.tab.setting.printersetting.PrinterSettingActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity
import com.galletix.thundersales.views.tab.setting.transnumber.TransNumberActivity
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment for the settings tab; it owns the row data, the adapter that draws it and the handlers
 * behind every row and the logout menu item.
 */
class SettingFragment : Fragment(), LifecycleObserver {

    /**
     * Read from preferences in initData with "" as fallback. username is drawn on the user row and
     * also forms the default backup file name "<username>-master.sqlite".
     */
    private var username = ""
    private var accessToken = ""
    /**
     * Set by getAgentCode to the first non-empty code it finds; if none is found it keeps its
     * previous value, so on first load the user row shows the agent label followed by nothing.
     */
    private var agentCode = ""
    /**
     * Chosen in showDatabaseOption or showDatabaseList; backupDatabase turns this name into a
     * path, so it has to be assigned before that method runs.
     */
    private var dbName = ""

    lateinit var api: APIManager
    lateinit var db: DatabaseManager
    lateinit var settingAdapter: SettingAdapter
    private lateinit var app: AppManager
    private lateinit var myPref: SharedPreferences
    lateinit var imgDownloader: Picasso

    /**
     * The download row shows "(done/total) pct%" only while both counters are above zero;
     * removeImages resets both to 0, which hides the progress text again.
     */
    var downloadedCount = 0
    var totalImgCount = 0
    /**
     * Set to true when an image download is confirmed; while it is true the download row only
     * shows a toast and the remove row ignores taps.
     */
    var isDownloadingImg = false

    /**
     * Fixes the section order on screen. generateSectionList matches these keys literally in two
     * when blocks, so a renamed key must be renamed in both.
     */
    private val settingSectionList: Array<String> = arrayOf("User", "Transaction", "General", "Catalog")
    /**
     * Holds one entry, giving exactly one user row; its text is never drawn because that row binds
     * username and agentCode instead.
     */
    private val settingUserList: Array<String> = arrayOf("Username")
    /**
     * These three lists are cleared and refilled by initData, so calling it again rebuilds the
     * rows instead of duplicating them.
     */
    private var settingTransList: ArrayList<String> = arrayListOf()
    private var settingGenList: ArrayList<String> = arrayListOf()
    private var settingCatList: ArrayList<String> = arrayListOf()
    /**
     * Index order (English, Chinese, Malay) must stay in step with the "en"/"zh"/"ms" mapping in
     * initData and in the language dialog.
     */
    private lateinit var settingLanguageList: Array<String>
    /**
     * Flat list shared with SettingAdapter: every position is either a SectionHeader or a
     * SectionChild, and its size is the item count.
     */
    private var listSectionArrayList: ArrayList<ListOfSection> = arrayListOf()
    /**
     * Index pre-checked in the language dialog; it stays 0 when the saved language code is not one
     * of the three known codes.
     */
    private var selectedLanguage = 0

    companion object {
        /**
         * View type ids returned by getItemViewType and matched again in onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_ROW = 1
        private const val LAYOUT_USER_ROW = 2

        @JvmStatic
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed so onCreateOptionsMenu runs and the logout item appears.
        setHasOptionsMenu(true)
        val view: View = inflater.inflate(R.layout.fragment_setting, container, false)
        // Order matters: initObject must come before initData because getAgentCode queries db, and
        // initView must come before initData because generateSectionList notifies the lateinit
        // settingAdapter.
        initObject()
        initView(view)
        initData()
        return view
    }

    /**
     * Finishes the Dropbox sign-in started by startDropboxAuthorization. Only when no credential
     * is stored yet does it ask Auth.getDbxCredential for the result of that flow; if one is
     * present it is saved and a backup starts at once. With a stored credential, or with no
     * completed flow, nothing happens.
     */
    override fun onResume() {
        super.onResume()
        if (getLocalCredential() == null) {
            val credential = Auth.getDbxCredential()
            if (credential != null) {
                storeCredentialLocally(credential)
                backupDatabase()
            }
        }
    }

    private fun initObject() {
        app = AppManager.getInstance(requireContext())
        api = APIManager(requireContext())
        db = DatabaseManager.getInstance(requireContext())
        // The "MyPref" file is where the language dialog writes "lan" and where downloadImages
        // reads "imageURL".
        myPref = requireContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        initPicasso()
    }

    /**
     * Builds a separate Picasso instance whose OkHttp3Downloader disk cache is capped at 500 *
     * 1,000,000 = 500,000,000 bytes. removeImages calls this again after shutdown, because a
     * shut-down Picasso instance accepts no new requests.
     */
    private fun initPicasso() {
        val builder = Picasso.Builder(requireContext())
        builder.downloader(OkHttp3Downloader(requireContext(), 500 * 1000000.toLong()))
        imgDownloader = builder.build()
    }

    private fun createImageBuilder() {
    }

    /**
     * Sets up the list with a vertical layout, the default item animator and a divider between
     * rows; the adapter is created here so that later notifies in initData have a target.
     */
    private fun initView(view: View) {
        settingAdapter = SettingAdapter()
        view.findViewById<RecyclerView>(R.id.settingRecView).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            adapter = settingAdapter
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        }
    }

    /**
     * Loads the user, the language and the row titles, then rebuilds the flat row list. Example: a
     * saved "lan" of "zh" gives selectedLanguage 1; an unknown code falls through the when and
     * leaves the current index.
     */
    private fun initData() {
        val sharedPref = requireActivity().getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // getString with a non-null default returns that default when the key is missing, which is
        // why the !! holds here.
        username = sharedPref.getString("username", "")!!
        accessToken = sharedPref.getString("accessToken", "")!!
        val selectedLan = sharedPref.getString("lan", "en")
        when (selectedLan) {
            "en" -> selectedLanguage = 0
            "zh" -> selectedLanguage = 1
            "ms" -> selectedLanguage = 2
        }

        getAgentCode()
        // Cleared first so a second pass through onCreateView does not append a second copy of
        // every title.
        settingTransList.clear()
        settingGenList.clear()
        settingCatList.clear()
        // The adapter compares row names with these same getString values to choose icons and
        // actions, so both sides follow the current locale; two titles with identical text would
        // both take the first matching branch.
        settingTransList.add(getString(R.string.setting_str_trans_history))
        settingTransList.add(getString(R.string.setting_str_trans_no))

        settingGenList.add(getString(R.string.setting_str_version))
        settingGenList.add(getString(R.string.setting_str_language))
        settingGenList.add(getString(R.string.setting_str_about_us))
        settingGenList.add(getString(R.string.setting_str_contact_us))
        settingGenList.add(getString(R.string.setting_str_help_center))
        settingGenList.add(getString(R.string.setting_str_configuration))
        settingGenList.add(getString(R.string.setting_str_printer_setting))
        settingGenList.add(getString(R.string.setting_str_reset_data))
        settingGenList.add(getString(R.string.setting_str_database))

        settingCatList.add(getString(R.string.setting_str_download_image))
        settingCatList.add(getString(R.string.setting_str_remove_image))

        // Built here rather than at field init because getString needs the fragment to be
        // attached.
        settingLanguageList = arrayOf(getString(R.string.setting_str_language_eng), getString(R.string.setting_str_language_zh), getString(R.string.setting_str_language_my))

        generateSectionList()
    }

    /**
     * Looks up the agent code for the signed-in user. Example: links with ids 3 and 7 give pivot
     * "7"; if that user's info rows hold codes "" and "A12", agentCode becomes "A12" and the loop
     * stops at the first non-empty code.
     */
    private fun getAgentCode() {
        // The last company link decides which user info rows are searched
        var pivotID = ""
        val list = db.getAllUserHasCompany()
        for (i in list.indices) {
            val user = list[i]
            pivotID = user.id.toString()
        }
        val list1 = db.getAllUserInfo("WHERE pivot_id = $pivotID")
        for (i in list1.indices) {
            val userInfo = list1[i]
            val code = userInfo.code
            if (code.isNotEmpty()) {
                agentCode = code
                break
            }
        }
    }

    /**
     * Public refresh: re-reads the agent code and rebinds every row, so the user row picks up a
     * changed code without rebuilding the list.
     */
    fun reloadReView() {
        getAgentCode()
        settingAdapter.reload()
    }

    /**
     * Flattens the sections into listSectionArrayList: one header, then that section's children.
     * With the lists from initData this gives 18 entries: User header and user row (0-1),
     * Transaction header and 2 rows (2-4), General header and 9 rows (5-14), Catalog header and 2
     * rows (15-17).
     */
    private fun generateSectionList() {
        listSectionArrayList.clear()
        for (i in settingSectionList.indices) {
            val item0 = SectionHeader()
            // The User header keeps the literal text "User" because onBindViewHolder hides exactly
            // that header; an unknown key falls back to its raw name.
            when(settingSectionList[i]) {
                "User" -> item0.setHeader("User")
                "Transaction" -> item0.setHeader(getString(R.string.title_transaction))
                "Catalog" -> item0.setHeader(getString(R.string.setting_str_catalog))
                "General" -> item0.setHeader(getString(R.string.setting_str_general))
                else -> item0.setHeader(settingSectionList[i])
            }
            listSectionArrayList.add(item0)

            when(settingSectionList[i]) {
                "User" -> {
                    for (j in settingUserList.indices) {
                        val item = SectionChild()
                        item.setChild(settingUserList[j], "")
                        // type 1 is what getItemViewType reads to return LAYOUT_USER_ROW; the
                        // other children keep SectionChild's default type and use the plain row
                        // layout.
                        item.type = 1
                        listSectionArrayList.add(item)
                    }
                }
                "Transaction" -> {
                    for (j in settingTransList.indices) {
                        val item = SectionChild()
                        item.setChild(settingTransList[j], "")
                        listSectionArrayList.add(item)
                    }
                }
                "General" -> {
                    for (j in settingGenList.indices) {
                        val item = SectionChild()
                        item.setChild(settingGenList[j], "")
                        listSectionArrayList.add(item)
                    }
                }
                "Catalog" -> {
                    for (j in settingCatList.indices) {
                        val item = SectionChild()
                        item.setChild(settingCatList[j], "")
                        listSectionArrayList.add(item)
                    }
                }
            }
        }

        // The notify is posted to the UI thread because RecyclerView changes must happen on the
        // main thread.
        requireActivity().runOnUiThread(java.lang.Runnable { settingAdapter.notifyDataSetChanged() })
    }

    /**
     * Confirms, then starts the image download. Going offline stops it with a toast before any
     * dialog appears. On Ok the stored "imageURL" is read (null becomes "") and isDownloadingImg
     * is raised before the coroutine launches, so further taps on the row are blocked.
     */
    private fun downloadImages() {
        if (!NetworkManager.isOnline(requireActivity())) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Download Image")
        builder.setMessage("Do you want to download image?")
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    val imgUrl = myPref.getString("imageURL", "")
                    isDownloadingImg = true
                    GlobalScope.launch(Dispatchers.Main) { downloadImagesCoroutine(imgUrl ?: "") }
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.cancel()
                }
        val alert = builder.create()
        alert.show()
    }

    /**
     * After confirmation it shuts down the current Picasso instance, deletes its cache folder,
     * builds a fresh instance, zeroes the progress counters and redraws the list so the download
     * row loses its progress text.
     */
    private fun removeImages() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Remove All Images")
        builder.setMessage("Do you want to remove all images?")
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    imgDownloader.shutdown()
                    // Picasso's downloader keeps the images in this folder of the cache dir.
                    File(requireContext().cacheDir, "picasso-cache").deleteRecursively()
                    initPicasso()
                    downloadedCount = 0
                    totalImgCount = 0
                    settingAdapter.notifyDataSetChanged()
                    MyUtils.showToast(requireContext(), "Remove completed. All images has been removed")
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.cancel()
                }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Shows a blocking progress dialog that neither back nor an outside touch can close, then
     * hands it to resetHistoryDataCoroutine on the main dispatcher, leaving that function to
     * decide when it closes.
     */
    private fun resetHistoryData() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Resetting data...")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            resetHistoryDataCoroutine(progressDialog)
        }
    }

    /**
     * Same pattern as resetHistoryData, but for the DO history, through
     * resetDoHistoryDataCoroutine.
     */
    private fun resetDOHistoryData() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Resetting data...")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            resetDoHistoryDataCoroutine(progressDialog)
        }
    }

    /**
     * Same blocking-dialog pattern; the dialog is handed to runDatabaseCheckingCoroutine.
     */
    private fun runDatabaseChecking() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            runDatabaseCheckingCoroutine(progressDialog)
        }
    }

    /**
     * Starts the Dropbox PKCE sign-in with read access to account info and write access to file
     * content. The result is not returned here; onResume collects it through Auth.getDbxCredential
     * when the user comes back.
     */
    private fun startDropboxAuthorization() {
        val requestConfig = DbxRequestConfig("DropboxSampleAndroid/1.0.0")
        val scopes = listOf("account_info.read", "files.content.write")
        Auth.startOAuth2PKCE(requireContext(), "YOUR_DROPBOX_APP_KEY", requestConfig, scopes)
    }

    /**
     * Builds a client from the stored credential and launches the revoke in lifecycleScope, so it
     * is cancelled with the fragment's lifecycle. The stored credential is removed right after the
     * launch, not after the revoke finishes; the client already holds the credential it needs.
     */
    private fun revokeDropboxAuthorization() {
        // Use the stored credential to create a Dropbox client
        val requestConfig = DbxRequestConfig("DropboxSampleAndroid/1.0.0")
        val credential = getLocalCredential()
        val dbxClient = DbxClientV2(requestConfig, credential)
        val dropboxAPI = DropboxApi(dbxClient)

        lifecycleScope.launch {
            revokeDropboxAuthorizationCoroutine(dropboxAPI)
        }

        // Remove the stored credential
        requireContext().getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE)
                .edit()
                .remove("credential")
                .apply()
    }

    /**
     * Returns null when no credential string is stored; otherwise parses the string written by
     * storeCredentialLocally back into a DbxCredential.
     */
    private fun getLocalCredential(): DbxCredential? {
        val prefs =
            requireActivity().getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE)
        val serializedCredential = prefs.getString("credential", null) ?: return null
        return DbxCredential.Reader.readFully(serializedCredential)
    }

    /**
     * Stores the credential's string form under "credential" with apply, so the write to disk
     * happens asynchronously.
     */
    private fun storeCredentialLocally(credential: DbxCredential) {
        requireActivity().getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE)
                .edit()
                .putString("credential", credential.toString())
                .apply()
    }

    /**
     * Does nothing when no credential is stored. Otherwise it builds a Dropbox client and a
     * non-cancelable progress dialog and hands both, with the file name and stream, to
     * uploadFileCoroutine in lifecycleScope.
     */
    private fun uploadFile(fileName: String, inputStream: InputStream) {
        val requestConfig = DbxRequestConfig("DropboxSampleAndroid/1.0.0")
        val credential = getLocalCredential()
        if (credential != null) {
            val dbxClient = DbxClientV2(requestConfig, credential)
            val dropboxAPI = DropboxApi(dbxClient)
            val progressDialog = ProgressDialog(activity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading....")
            lifecycleScope.launch {
                uploadFileCoroutine(progressDialog, dropboxAPI, fileName, inputStream)
            }
        }
    }

    /**
     * Resolves dbName inside the app's database directory and passes that file to api.uploadDB.
     * Example: username "u1" with "Current Database" picked gives the file "u1-master.sqlite"
     * there. Offline, it only shows a toast.
     */
    private fun backupDatabase() {
        if (!NetworkManager.isOnline(requireContext())) {
            Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }
        val sqliteDB = File(requireContext().getDatabasePath(dbName).toString())
        api.uploadDB(sqliteDB)
    }

    /**
     * Password prompt in front of the backup. Verify checks connectivity, opens a loading dialog,
     * hands the password field and that dialog to verifyPassword, and hides the keyboard; Cancel
     * only hides the keyboard and closes.
     */
    private fun displayDialogPassword() {
        val view = View.inflate(requireContext(), R.layout.dialog_password, null)
        val tvTitle = view.findViewById<TextView>(R.id.dtlTitleTxtView)
        val pwdEditTxt = view.findViewById<EditText>(R.id.pwdEditTxt)
        val builder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
        builder.setTitle(R.string.txt_backup_db)
        builder.setView(view)
        builder.setPositiveButton("Verify") { _, _ ->
            pwdEditTxt.clearFocus()
            // return@setPositiveButton leaves only the click lambda; the dialog has already
            // closed, so the user must reopen it after reconnecting.
            if (!NetworkManager.isOnline(requireContext())) {
                Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            val dialog = MyUtils.showLoading(requireContext(), "Loading...")
            GlobalScope.launch(Dispatchers.Main) {
                verifyPassword(pwdEditTxt, dialog)
            }
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(tvTitle.windowToken, 0)
        }
            .setNegativeButton("Cancel") { dialog, _ ->
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(tvTitle.windowToken, 0)
                dialog.cancel()
            }

        // Focus is requested and the keyboard forced open after show, so the password field can be
        // typed into right away.
        builder.create().show()
        pwdEditTxt.requestFocus()
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Non-cancelable chooser, so a choice is required. Index 0 backs up
     * "<username>-master.sqlite", index 1 opens the file list, and index 2 (Cancel) has no branch
     * and just closes.
     */
    internal fun showDatabaseOption() {
        val onlineDatabase = ArrayList<String>()
        onlineDatabase.add("Current Database")
        onlineDatabase.add("Select Database")
        onlineDatabase.add("Cancel")

        val optionList = onlineDatabase.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(requireContext())
                .setCancelable(false)
        builder.setTitle("Select a Database")
        builder.setItems(optionList) { _, which ->
            when (which) {
                0 -> {
                    dbName = "$username-master.sqlite"
                    backupDatabase()
                }
                1 -> showDatabaseList()
            }
        }

        builder.create().show()
    }

    /**
     * Lists every name from the activity's databaseList plus a trailing "Cancel". The pick is
     * compared by text, so any chosen name other than "Cancel" becomes dbName and the backup
     * starts.
     */
    private fun showDatabaseList() {
        val databaseList = requireActivity().databaseList()
        val currentDatabase = ArrayList<String>()
        for (i in databaseList.indices) {
            currentDatabase.add(databaseList[i])
        }
        currentDatabase.add("Cancel")
        val optionList = currentDatabase.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(requireContext())
                .setCancelable(false)
        builder.setTitle("Database Option")
        builder.setItems(optionList) { _, which ->
            val selectedOption = optionList[which].toString()
            if (selectedOption != "Cancel") {
                dbName = selectedOption
                backupDatabase()
            }
        }

        builder.create().show()
    }

    /**
     * Same blocking-dialog pattern; the dialog is handed to userAccountLogoutCoroutine.
     */
    private fun userAccountLogout() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            userAccountLogoutCoroutine(progressDialog)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.settingfragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only the logout item is handled here and it always returns true, even when blocked, so the
     * event is consumed. Example: with 2 rows in temp_trans, the check fails and only the logout
     * message toast is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_logout) {
            if (!NetworkManager.isOnline(requireActivity())) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                return true
            }
            // Logout is only allowed when no pending local records remain
            val salesCount = db.getTableCount("temp_trans", "")
            val custCount = db.getTableCount("temp_payment", "")
            val disCount = db.getTableCount("temp_checkin", "")
            if (salesCount.toInt() <= 0 && custCount.toInt() <= 0 && disCount.toInt() <= 0) {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(getString(R.string.setting_str_logout))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.action_yes)) { _, _ ->
                        userAccountLogout()
                    }
                    .setNegativeButton(getString(R.string.action_no)) { dialog, _ ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            } else {
                Toast.makeText(context, getString(R.string.setting_str_logout_msg), Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Inner class so it can read listSectionArrayList, username, agentCode and the progress
     * counters straight from the fragment.
     */
    inner class SettingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Taken from the fragment's context when the adapter is built in initView, while the
         * fragment is attached.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return listSectionArrayList.size
        }

        /**
         * Header entries win first; otherwise a child with type 1 is the user row and every other
         * child uses the plain row layout.
         */
        override fun getItemViewType(position: Int): Int {
            val isHeader = listSectionArrayList[position].isHeader
            val userIndicator = listSectionArrayList[position].type
            return if (isHeader) LAYOUT_HEADER
            else if (userIndicator == 1) LAYOUT_USER_ROW
            else LAYOUT_ROW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == LAYOUT_HEADER) {
                val view = inflater.inflate(R.layout.section_header, parent, false)
                SettingViewHolderHeader(view)
            } else if (viewType == LAYOUT_USER_ROW) {
                val view = inflater.inflate(R.layout.setting_user_row, parent, false)
                SettingUserViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.setting_list_row, parent, false)
                SettingViewHolder(view)
            }
        }

        /**
         * Binds each of the three row kinds; plain rows get their icon, detail text and click
         * action from their title.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder.itemViewType) {
                LAYOUT_HEADER -> {
                    val item = holder as SettingViewHolderHeader
                    val li = listSectionArrayList[position] as SectionHeader
                    item.tvHeader.text = li.name
                    item.tvHeader.visibility = View.VISIBLE
                    // The user section shows no header
                    if (li.name == "User") {
                        item.tvHeader.text = ""
                        item.tvHeader.visibility = View.GONE
                    }

                }
                LAYOUT_USER_ROW -> {
                    val item = holder as SettingUserViewHolder
                    // The user row ignores its list entry and draws the fragment's current
                    // username and agentCode, which is why reloadReView only needs a rebind.
                    item.usernameTxtView.text = username
                    item.agentTxtView.text = "${getString(R.string.setting_str_agent)} : $agentCode"
                }
                else -> {
                    val item = holder as SettingViewHolder
                    val li = listSectionArrayList[position] as SectionChild
                    item.settingTitleTxtView.text = li.name
                    // Reset on every bind because holders are recycled; without it a reused row
                    // could keep "see all" or stale progress text.
                    item.settingDtlTxtView.text = ""
                    when(li.name) {
                        getString(R.string.setting_str_trans_history) -> {
                            item.settingImgView.setImageResource(R.drawable.trans_history_1)
                            item.settingDtlTxtView.text = getString(R.string.setting_str_see_all)
                        }
                        getString(R.string.setting_str_trans_no) -> item.settingImgView.setImageResource(R.drawable.trans_number1)
                        getString(R.string.setting_str_version) -> {
                            item.settingImgView.setImageResource(R.drawable.version1)
                            item.settingDtlTxtView.text = "3.2.7"
                        }
                        getString(R.string.setting_str_language) -> item.settingImgView.setImageResource(R.drawable.language)
                        getString(R.string.setting_str_about_us) -> item.settingImgView.setImageResource(R.drawable.about_us1)
                        getString(R.string.setting_str_contact_us) -> item.settingImgView.setImageResource(R.drawable.contact_us1)
                        getString(R.string.setting_str_help_center) -> item.settingImgView.setImageResource(R.drawable.help_center1)
                        getString(R.string.setting_str_configuration) -> item.settingImgView.setImageResource(R.drawable.configuration1)
                        getString(R.string.setting_str_printer_setting) -> item.settingImgView.setImageResource(R.drawable.printer1)
                        getString(R.string.setting_str_reset_data) -> item.settingImgView.setImageResource(R.drawable.reset1)
                        getString(R.string.setting_str_database) -> item.settingImgView.setImageResource(R.drawable.database1)
                        getString(R.string.setting_str_download_image) -> {
                            item.settingImgView.setImageResource(R.drawable.download1)
                            // Example: 45 of 180 gives 45.0 / 180 * 100 = 25.0, shown as "(45/180)
                            // 25.00%". Converting to double first avoids integer division, which
                            // would give 0.
                            if (downloadedCount > 0 && totalImgCount > 0) {
                                val total = ((downloadedCount.toDouble() / totalImgCount) * 100)
                                item.settingDtlTxtView.text = String.format("(%d/%d) %.2f%%", downloadedCount, totalImgCount, total)
                            }
                        }
                        getString(R.string.setting_str_remove_image) -> item.settingImgView.setImageResource(R.drawable.remove_img1)
                    }
                    // Set on every bind, replacing the listener a recycled view had before; it
                    // captures this row's li so the tap matches the drawn title.
                    item.vm.setOnClickListener {
                        when(li.name) {
                            getString(R.string.setting_str_trans_history) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, TransHistoryActivity::class.java)
                                // SINGLE_TOP keeps a second copy from stacking if that activity is
                                // already on top; the same flag and slide animation are used for
                                // each screen opened below.
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_trans_no) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, TransNumberActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_version) -> {
                                MyUtils.openStore(requireContext(), app)
                            }
                            getString(R.string.setting_str_language) -> {
                                val builder = AlertDialog.Builder(requireContext())
                                builder.setTitle(getString(R.string.setting_str_language_option))
                                // Pre-selects the current language. A pick maps 0/1/2 to
                                // "en"/"zh"/"ms", saves it under "lan" in myPref, applies it
                                // through MyUtils.changeLanguage, closes this dialog and shows a
                                // confirmation.
                                builder.setSingleChoiceItems(settingLanguageList, selectedLanguage) { dialog, which ->
                                    val editor: SharedPreferences.Editor = myPref.edit()
                                    var selectedLan = ""
                                    when(which) {
                                        0 -> selectedLan = "en"
                                        1 -> selectedLan = "zh"
                                        2 -> selectedLan = "ms"
                                    }
                                    editor.putString("lan", selectedLan)
                                    editor.apply()
                                    MyUtils.changeLanguage(requireActivity(), selectedLan)
                                    dialog.cancel()

                                    val builder1 = AlertDialog.Builder(requireContext())
                                    builder1.setTitle(getString(R.string.setting_str_lan_success))
                                            .setMessage(getString(R.string.setting_str_lan_success_dtl))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                                                val mActivity = requireActivity()
                                                // Finishing the host activity is the only way out of
                                                // the confirmation, since that dialog cannot be
                                                // cancelled.
                                                mActivity.finish()
                                            }
                                    val alert1 = builder1.create()
                                    alert1.show()
                                }
                                val alert = builder.create()
                                alert.show()
                            }
                            getString(R.string.setting_str_about_us) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, ThunderSalesWebActivity::class.java)
                                intent.putExtra("page", "about")
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_contact_us) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, ThunderSalesWebActivity::class.java)
                                intent.putExtra("page", "contact")
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_help_center) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, HelpCenterActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_configuration) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, ConfigurationActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            getString(R.string.setting_str_printer_setting) -> {
                                val mActivity = requireActivity()
                                val intent = Intent(mActivity, PrinterSettingActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mActivity.startActivity(intent)
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }
                            // Two-step reset: first pick invoice or DO history, then confirm; only
                            // Ok in the second dialog starts the reset. Cancel in the first list
                            // has no branch and just closes.
                            getString(R.string.setting_str_reset_data) -> {
                                val historyOption = arrayListOf<String>()
                                historyOption.add("Sales Invoice History")
                                historyOption.add("Sales DO History")
                                historyOption.add("Cancel")
                                val optionList = historyOption.toTypedArray<CharSequence>()
                                val builder = AlertDialog.Builder(requireActivity())
                                builder.setTitle("Reset Data")
                                builder.setItems(optionList) { _, which ->
                                    when (which) {
                                        0 -> {
                                            val builder1 = AlertDialog.Builder(activity)
                                            builder1.setTitle("Reset Invoice History")
                                            builder1.setMessage("Are you sure you want to reset data?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok") { _, _ ->
                                                        resetHistoryData()
                                                    }
                                                    .setNegativeButton("Cancel") { dialog1, _ ->
                                                        dialog1.cancel()
                                                    }
                                            val alert1 = builder1.create()
                                            alert1.show()
                                        }
                                        1 -> {
                                            val builder1 = AlertDialog.Builder(activity)
                                            builder1.setTitle("Reset DO History")
                                            builder1.setMessage("Are you sure you want to reset data?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok") { _, _ ->
                                                        resetDOHistoryData()
                                                    }
                                                    .setNegativeButton("Cancel") { dialog1, _ ->
                                                        dialog1.cancel()
                                                    }
                                            val alert1 = builder1.create()
                                            alert1.show()
                                        }
                                    }
                                }
                                val dialog = builder.create()
                                dialog.show()
                            }
                            getString(R.string.setting_str_database) -> {
                                val optionList = arrayListOf<String>()
                                optionList.add("Database Checking")
                                optionList.add("Backup Database")
                                optionList.add("Cancel")

                                val optionArray = optionList.toTypedArray<CharSequence>()
                                val builder = AlertDialog.Builder(requireContext())
                                        .setCancelable(false)
                                builder.setTitle("Database")
                                // Database Checking runs right away; Backup Database goes through
                                // the password dialog first.
                                builder.setItems(optionArray) { _, which ->
                                    when(which) {
                                        0 -> runDatabaseChecking()
                                        1 -> displayDialogPassword()
                                    }
                                }
                                builder.create().show()
                            }
                            getString(R.string.setting_str_download_image) -> {
                                // Guards against a second download while one is running; the flag
                                // set in downloadImages blocks it.
                                if (!isDownloadingImg) {
                                    downloadImages()
                                } else {
                                    Toast.makeText(getContext(), "Downloading image...", Toast.LENGTH_SHORT).show()
                                }
                            }
                            getString(R.string.setting_str_remove_image) -> {
                                // During a download the remove row does nothing, so the cache is
                                // not deleted under a running download.
                                if (!isDownloadingImg) {
                                    removeImages()
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Rebinds every row without touching listSectionArrayList.
         */
        fun reload() {
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the section title view; onBindViewHolder hides it for the User section.
     */
    inner class SettingViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvHeader: TextView = itemView.findViewById(R.id.tvHeader)
    }

    /**
     * vm is the row's root view; the lookups are done once per holder instead of on each bind.
     */
    class SettingUserViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var usernameTxtView: TextView = vm.findViewById(R.id.usernameTxtView)
        var agentTxtView: TextView = vm.findViewById(R.id.agentTxtView)
    }

    /**
     * vm doubles as the click target that onBindViewHolder assigns the row action to.
     */
    class SettingViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var settingImgView: ImageView = vm.findViewById(R.id.settingImgView)
        var settingTitleTxtView: TextView = vm.findViewById(R.id.settingTitleTxtView)
        var settingDtlTxtView: TextView = vm.findViewById(R.id.settingDtlTxtView)
    }

}
