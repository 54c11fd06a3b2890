/*
 * Drives MainActivity under Robolectric against one stub VpnService per test. open makes
 * bindService hand out that service's binder, stores a server list as vpnData and builds the
 * screen. Robolectric only records startService, so runStartedService replays the oldest recorded
 * intent into the service controller, and the screen gets the resulting state reports once the
 * main looper idles. closeScreens destroys whatever screens a test left open, which ends their
 * timers and binds.
 */
package club.belsafen.app

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import club.belsafen.app.prefs.AppPrefs
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.Core
import com.instavpn.app.LoginActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<ActivityController<MainActivity>>()
    /**
     * Created once per test and shared by all its screens, so a reopened screen binds to the
     * service that an earlier screen connected.
     */
    private val service: ServiceController<VpnService> = Robolectric.buildService(VpnService::class.java).create()

    @After
    fun closeScreens() = screens.filter { !it.get().isDestroyed }.forEach { it.destroy() }

    /** The host's part: the service's binder is what bindService hands out. */
    private fun open(vpnData: String = SERVERS): MainActivity {
        // Registered before building, so the bind made during setup already receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnService::class.java), service.get().onBind(Intent()))
        // An empty string here gives a screen with no server list, as noServersNoConnect uses.
        AppPrefs.getInstance().putStringNow("vpnData", vpnData)
        val screen = Robolectric.buildActivity(MainActivity::class.java).also { screens += it }.setup()
        idle()
        shadowOf(app).clearStartedServices() // Robolectric records the bind as a start too
        return screen.get()
    }

    /** The host's part: runs the command that startService only records. */
    private fun runStartedService(): Intent {
        // Removes and returns the oldest recorded start, so successive calls replay successive
        // startService calls.
        val intent = shadowOf(app).nextStartedService
        service.withIntent(intent).startCommand(0, 1)
        // Delivers the state reports that the connection posts to its handler, before callers read
        // the screen.
        idle()
        return intent
    }

    private fun connect(): MainActivity {
        // A null prepare result means VPN permission is already held, so the click starts the
        // service with no permission screen in between.
        ShadowVpnService.setPrepareResult(null)
        val activity = open()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        runStartedService()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity's timers post from their own thread once a second. */
    private fun awaitTimers() {
        // 1200 ms leaves 200 ms past one tick for the timer thread to post; idle then runs those
        // posts.
        Thread.sleep(1200)
        idle()
    }

    private fun assertSentBackToLogin(activity: MainActivity) {
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name == "timer" }.toSet()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun opensWithTheStateOfTheRunningService() {
        ProfileManager.ensureOpen()
        ProfileManager.saveProfile(Profile(1, "de1"))
        // No connection is bound yet, so the Connected report reaches no one; the screen can only
        // learn the state from the binder it gets on binding.
        service.startCommand(0, 1)
        val activity = open()
        assertEquals("VPN Connected", activity.text(R.id.txtStatus))
        assertTrue(activity.shown(R.id.btnDisconnect) && !activity.shown(R.id.btnConnect))
    }

    @Test
    fun aSecondScreenIsFinishedWhileTheFirstLives() {
        open()
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { screens += it }.create()
        // With the first screen alive, the second is already finishing after create alone.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun connectPicksAServerAsksPermissionAndShowsTheSession() {
        val activity = open()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // Without setPrepareResult(null) the screen must ask for VPN permission first; replying
        // RESULT_OK to that request lets it start the service.
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        runStartedService()

        // The screen writes the chosen server's id, not its ip, as the host of profile 1, which
        // the stub service reads on start.
        assertTrue(ProfileManager.getProfile(1)!!.host in listOf("de1", "nl1"))
        assertEquals("VPN Connected", activity.text(R.id.txtStatus))
        assertTrue(activity.shown(R.id.btnDisconnect) && activity.shown(R.id.sessionView))
        assertTrue(!activity.shown(R.id.btnConnect))
        assertEquals("Connected", AppPrefs.getInstance().getString("VPNStatus", ""))
    }

    @Test
    fun noServersNoConnect() {
        val activity = open(vpnData = "")
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // With no server list, neither a permission request nor a service start follows the click.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun ctrlGWithNoServerChosenShowsTheServiceError() {
        ShadowVpnService.setPrepareResult(null)
        val activity = open()
        // Ctrl+G starts the service without choosing a server: profile 1 is missing or has an
        // empty host, so the stub stops with the message no server chosen.
        activity.onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))
        runStartedService()
        assertEquals(activity.getString(R.string.vpn_error, "no server chosen"), activity.text(R.id.txtStatus))
        assertTrue(activity.shown(R.id.btnConnect))
    }

    @Test
    fun refusedPermissionSendsBackToLogin() {
        val activity = open()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), activity.text(R.id.txtStatus))
        assertSentBackToLogin(activity)
    }

    @Test
    fun disconnectStopsTheService() {
        val activity = connect()
        activity.findViewById<View>(R.id.btnDisconnect).performClick()
        // The stop reaches the service as a start carrying ACTION_STOP; replaying it makes the
        // stub report Stopped.
        assertEquals(VpnService.ACTION_STOP, runStartedService().action)
        assertEquals("Connect VPN", activity.text(R.id.txtStatus))
        assertTrue(activity.shown(R.id.btnConnect) && !activity.shown(R.id.sessionView))
        assertEquals("Disconnected", AppPrefs.getInstance().getString("VPNStatus", ""))
    }

    @Test
    fun trafficIsShownWhileVisible() {
        // These are the device totals before connecting, which the stub service records as its
        // base at the start command.
        ShadowTrafficStats.setTotalTxBytes(10_000)
        ShadowTrafficStats.setTotalRxBytes(50_000)
        val activity = connect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The totals shown count from the connect: 12 000 − 10 000 = 2 000 sent and 58 000 − 50
        // 000 = 8 000 received.
        ShadowTrafficStats.setTotalTxBytes(10_000 + 2_000)
        ShadowTrafficStats.setTotalRxBytes(50_000 + 8_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(Formatter.formatFileSize(activity, 2_000), activity.text(R.id.valtxTotal))
        assertEquals(Formatter.formatFileSize(activity, 8_000), activity.text(R.id.valrxTotal))
        // Per second over the ~500 ms between two polls, as the looper's clock ran them.
        assertEquals(4.0, activity.text(R.id.valtxRate).removeSuffix(" kB/s").toDouble(), 0.4)
        // 8 000 bytes in about 0.5 s is about 16 000 B/s, read as 16 kB/s; both tolerances are a
        // tenth of the expected value.
        assertEquals(16.0, activity.text(R.id.valrxRate).removeSuffix(" kB/s").toDouble(), 1.6)

        // A stopped screen stops updating: two seconds later the new total of 90 000 leaves the
        // shown 2 000 unchanged.
        screens.last().pause().stop()
        ShadowTrafficStats.setTotalTxBytes(90_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Formatter.formatFileSize(activity, 2_000), activity.text(R.id.valtxTotal))
    }

    @Test
    fun connectedTimeCountsFromTheConnect() {
        val activity = connect()
        awaitTimers()
        awaitTimers()
        // About 2.4 s have passed since connecting; the range allows for where the timer ticks
        // fall.
        assertTrue(activity.text(R.id.connectedTime) in listOf("00:01", "00:02", "00:03"))

        screens.last().pause().stop().destroy()
        val reopened = open()
        awaitTimers()
        // The reopened screen binds to the same service and counts from the first connect, not
        // from 0: about 3.6 s, with slack, gives 00:02 to 00:05.
        assertTrue(reopened.text(R.id.connectedTime).matches(Regex("00:0[2-5]")))
    }

    @Test
    fun sessionOlderThanADayStopsTheVpnAndSendsBackToLogin() {
        val activity = connect()
        // 86 401 s back is one second past a day of 86 400 s, in the seconds unit that
        // LoginActivity stores; the next timer tick must see it.
        AppPrefs.getInstance().putLongNow("loggedTime", System.currentTimeMillis() / 1000 - 86401)
        awaitTimers()
        assertEquals(VpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertSentBackToLogin(activity)
    }

    @Test
    fun exitDisconnectsAndSendsBackToLogin() {
        val activity = connect()
        activity.findViewById<View>(R.id.exitApp).performClick()
        assertEquals(VpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertSentBackToLogin(activity)
    }

    @Test
    fun backMovesTheTaskBack() {
        val activity = open()
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun proxyModeRebindsAndConnectsWithoutPermission() {
        val activity = open()
        // Changing the service mode makes the screen drop its bind and bind again: one bound
        // connection remains, and the new bind is recorded as a start.
        Core.serviceMode = "proxy"
        idle()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertNotNull(shadowOf(app).nextStartedService) // the new bind
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // In proxy mode the click starts the service without any permission request, though the
        // prepare result was left at its default.
        assertNull(shadowOf(activity).nextStartedActivity)
        runStartedService()
        assertEquals("VPN Connected", activity.text(R.id.txtStatus))
    }

    @Test
    fun binderDeathRebinds() {
        open()
        val connection = shadowOf(app).boundServiceConnections.single()
        (connection as IBinder.DeathRecipient).binderDied()
        idle()
        assertNotNull(shadowOf(app).nextStartedService) // the new bind
        assertEquals(listOf(connection), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun leavingUnregistersUnbindsAndTellsBackup() {
        val before = timerThreads()
        open()
        // Only timer threads born while opening this screen are checked.
        val timers = timerThreads() - before
        screens.last().pause().stop().destroy()
        timers.forEach { it.join(1000) }
        assertTrue(timers.isNotEmpty() && timers.none { it.isAlive })
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // A mode change after leaving must bind nothing, since the screen no longer listens for
        // it.
        Core.serviceMode = "proxy"
        idle()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertTrue(shadowOf(BackupManager(app)).isDataChanged)
    }

    companion object {
        const val SERVERS = """{"servers":[{"id":"de1","location":"Frankfurt","ip":"192.0.2.10","icon":"de"},""" +
            """{"id":"nl1","location":"Amsterdam","ip":"192.0.2.20","icon":"nl"}]}"""
    }
}
