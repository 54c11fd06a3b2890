/*
 * Runs LoginActivity, and MainActivity's expiry line, against a fresh AccountServer for each test
 * on a free loopback port. The server's address is stored as accountServer so the screen sends
 * there. awaitUntil alternates idling the main looper with 10 ms sleeps for up to 5 s, until its
 * condition holds.
 */
package com.instavpn.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import accounts.AccountServer
import club.belsafen.app.MainActivity
import club.belsafen.app.R
import club.belsafen.app.prefs.AppPrefs
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.sun.net.httpserver.HttpServer
import java.nio.file.Path
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login and the expiry date, against the account server stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var address: String

    @Before
    fun startAccountServer() {
        // The data path resolves against the working directory; port 0 lets the system pick a free
        // port.
        server = AccountServer.start(0, Path.of("stubs/accounts/accounts.txt"))
        address = "http://localhost:${server.address.port}"
        AppPrefs.getInstance().putStringNow("accountServer", address)
    }

    @After
    fun stopAccountServer() = server.stop(0)

    /** Volley answers on the main looper, from its own threads. */
    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Gives up silently at the deadline; the caller's next assertion then fails instead.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun logIn(username: String, password: String): LoginActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Also proves LoginActivity is the package's launcher activity.
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    private fun LoginActivity.status() = findViewById<TextView>(R.id.loginStatus).text.toString()

    @Test
    fun loginStoresTheServerListAndOpensTheMainScreen() {
        val activity = logIn("alice", "wonderland")
        // finish is the last step of a successful login, after the profile is saved and
        // MainActivity is started.
        awaitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val servers = JSONObject(AppPrefs.getInstance().getString("vpnData", "")).getJSONArray("servers")
        // The ids come in the order of the data file's server lines, which the server joins as
        // read.
        assertEquals(listOf("de1", "nl1", "fi1"), (0 until servers.length()).map { servers.getJSONObject(it).getString("id") })
        // loggedTime is in seconds; under 5 allows for the request's round trip.
        assertTrue(System.currentTimeMillis() / 1000 - AppPrefs.getInstance().getLong("loggedTime", 0) < 5)
        val profile = ProfileManager.getProfile(1)!!
        assertEquals("alice", profile.username)
        assertEquals("$address/expiry", profile.url)
    }

    @Test
    fun emptyUsernameIsRefusedAndNothingSent() {
        val activity = logIn("  ", "wonderland")
        assertEquals(activity.getString(R.string.login_empty), activity.status())
        Thread.sleep(200)
        // After a pause and an idle the message is still the same and nothing was stored, so no
        // request went out.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.login_empty), activity.status())
        assertEquals("", AppPrefs.getInstance().getString("vpnData", ""))
    }

    @Test
    fun wrongPasswordShowsAMessageAndStoresNothing() {
        val activity = logIn("alice", "guess")
        // Any status text means the error listener has run.
        awaitUntil { activity.status().isNotEmpty() }
        assertEquals(activity.getString(R.string.login_failed), activity.status())
        assertEquals("", AppPrefs.getInstance().getString("vpnData", ""))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun expiryShownFor(username: String): String {
        ProfileManager.ensureOpen()
        // Profile 1 as a login leaves it, with the expiry URL and the given username.
        ProfileManager.saveProfile(Profile(1, url = "$address/expiry", username = username))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val text = controller.get().findViewById<TextView>(R.id.tvExpired)
        // Waits until the text leaves its Checking placeholder, whatever it becomes.
        awaitUntil { text.text != "Expire Date : Checking" }
        controller.destroy()
        return text.text.toString()
    }

    @Test
    fun mainScreenShowsTheUsersExpiryDate() = assertEquals("Expire Date : 2027-01-15", expiryShownFor("alice"))

    @Test
    fun expiryTextIsEmptyWhenTheServerRefuses() = assertEquals("", expiryShownFor("nobody"))
}
