package com.galletix.thundersales.views.tab.order.addtocart

import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Logs "demo" in through the login screen against the stand-in, as StartTest does, and opens
 * MainActivity; the APIManager returned runs the syncs. */
object CartLogin {
    fun api(fullSync: Boolean = false): APIManager {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric starts no <provider>: a stock with a synced image loads it through Picasso.get().
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        // Home's full sync after login (HomeFragmentTest) stays out of these tests' own syncs, unless asked for.
        if (!fullSync) app.getSharedPreferences("MyPref", 0).edit().putBoolean("fromLogin", false).commit()
        // MainActivity sets the database's company, as after a real login.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        if (fullSync) StandIn.idleUntil { !app.getSharedPreferences("MyPref", 0).getBoolean("fromLogin", true) }
        return APIManager(app)
    }

    /** The texts of row n of the list, made and bound by the list's adapter as on screen. */
    @Suppress("UNCHECKED_CAST")
    fun row(list: RecyclerView, n: Int): List<String> {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(n))
        adapter.bindViewHolder(holder, n)
        return StandIn.texts(holder.itemView)
    }

    /** Taps row n of the list: the row is made and bound by the list's adapter, as on screen. */
    @Suppress("UNCHECKED_CAST")
    fun tapRow(list: RecyclerView, n: Int) {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(n))
        adapter.bindViewHolder(holder, n)
        holder.itemView.performClick()
    }

    /** Lets the screens' short coroutine delays pass (the test clock stands still), then idles until done(). */
    fun settle(done: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIn.idleUntil(done)
    }
}
