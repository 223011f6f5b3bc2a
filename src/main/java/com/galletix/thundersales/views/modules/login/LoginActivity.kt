/*
 * Checks both fields, then runs the login call off the main thread. On success it saves the
 * session, creates the user's database and replaces itself with MainActivity; on failure it shows
 * the server's message or a generic one.
 */
package com.galletix.thundersales.views.modules.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.tab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Logs a user in against the company's server and keeps in "MyPref" what the rest of the app
 * reads: username (it names the user's database file), password, accessToken, companyID,
 * imageURL, isLogin, and fromLogin so that Home runs its full sync once. An empty field or a
 * refused login stays here with its message.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var messageTxtView: TextView
    private lateinit var loginBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = getString(R.string.login_str_title)

        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        messageTxtView = findViewById(R.id.messageTxtView)
        loginBtn = findViewById(R.id.loginBtn)
        loginBtn.setOnClickListener { performLogin() }
    }

    private fun performLogin() {
        // Only the username is trimmed; the password is sent exactly as typed.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            messageTxtView.text = getString(R.string.login_str_empty)
            return
        }

        // The button is disabled while the call runs, so a second tap cannot start another login;
        // it is enabled again whatever the result.
        loginBtn.isEnabled = false
        messageTxtView.text = getString(R.string.login_str_loading)
        // The coroutine starts on Main so its results can touch views; only the network and
        // database work moves to IO below.
        GlobalScope.launch(Dispatchers.Main) {
            var isSuccess = false
            var message = ""
            withContext(Dispatchers.IO) {
                // isSuccess and message are read after this block, so the code expects the
                // callback to have run by the time postLoginAPI returns.
                APIManager(this@LoginActivity).postLoginAPI(username, password) { ok, token, companyID, imageURL, msg ->
                    isSuccess = ok
                    message = msg
                    if (ok) {
                        // commit writes before it returns, which this IO thread can wait for, so
                        // the stored values are in place for createDatabase.
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                            .putString("username", username)
                            .putString("accessToken", token)
                            .putInt("companyID", companyID)
                            .putString("imageURL", imageURL)
                            .putBoolean("isLogin", true)
                            .putBoolean("fromLogin", true)
                            .commit()
                    }
                }
                // The username is stored first: it names the database file made here.
                if (isSuccess) DatabaseManager.getInstance(this@LoginActivity).createDatabase()
            }
            loginBtn.isEnabled = true
            if (!isSuccess) {
                // A refusal with an empty message falls back to the generic failure text.
                messageTxtView.text = message.ifEmpty { getString(R.string.login_str_failed) }
                return@launch
            }
            val intent = Intent(this@LoginActivity, MainActivity::class.java)
            // finish removes the login screen, so Back from MainActivity does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }
}
