/*
 * Shows a single VPN screen that drives a shadowsocks service, reflects its state and traffic, and
 * ends the session once a login window lapses. onCreate binds the views, starts once-a-second
 * timers, parses a server list stored in AppPrefs, wires the buttons, and finally binds
 * shadowsocksConnection with this activity as the callback. The service then reports back through
 * onServiceConnected, stateChanged and trafficUpdated, which route through updateState to toggle
 * the buttons and write a VPNStatus preference. Connecting picks a random server, stores it as
 * profile 1 and starts the service, asking for VPN permission first in vpn mode. onDestroy
 * reverses the bindings and cancels every timer in timers.
 */
package club.belsafen.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceDataStore
import app.vpn.model.Server
import club.belsafen.app.prefs.AppPrefs
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.VpnController
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.Core
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.instavpn.app.LoginActivity
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {


    companion object {
        /**
         * Notified whenever the service state changes.
         */
        private var stateListener: ((ServiceState) -> Unit)? = null
    }
    /**
     * Session length in seconds (86400 is one day), compared by the second timer against the age
     * of the loggedTime preference.
     */
    private var expirySeconds = 86400
    /**
     * Read from AppPrefs when the activity is constructed, so a recreated screen keeps counting
     * from the last startVpn; it is 0 if nothing was ever stored.
     */
    private var connectStartSeconds:Int=AppPrefs.getInstance().getLong("connectStartSeconds", 0).toInt()
    /**
     * Collects each Timer started in onCreate so onDestroy can cancel them; they are created as
     * non-daemon timers and keep running until cancelled.
     */
    private val timers = ArrayList<Timer>()
    private lateinit var txTotalText: TextView
    private lateinit var rxTotalText: TextView
    private lateinit var txRateText: TextView
    private lateinit var rxRateText: TextView

    private lateinit var statusText: TextView
    private lateinit var connectedTimeText: TextView
    private lateinit var expireText: TextView
    private lateinit var sessionView:LinearLayout
    private lateinit var connectButton:Button
    private lateinit var disconnectButton:Button
    private lateinit var exitButton: ImageView

    var serviceState = ServiceState.Idle
        private set

    fun setStatus(text: CharSequence) {
        statusText.text=text
    }

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread; both the connection and onPreferenceChanged use it.
     */
    private val handler = Handler()


    private val shadowsocksConnection = ShadowsocksConnection(handler, true)


    override fun trafficPersisted(profileId: Long) {
        }

    /**
     * Byte counts become human-readable sizes via Formatter.formatFileSize; rates are bytes per
     * second, so the same formatting gets a "/s" suffix.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        txTotalText.text = Formatter.formatFileSize(
            this@MainActivity.baseContext,
            stats.txTotal
        )
        rxTotalText.text = Formatter.formatFileSize(
            this@MainActivity.baseContext,
            stats.rxTotal
        )

        txRateText.text = Formatter.formatFileSize(this@MainActivity.baseContext, stats.txRate)+ "/s"
        rxRateText.text = Formatter.formatFileSize(this@MainActivity.baseContext, stats.rxRate)+"/s"
    }
    override fun onPreferenceChanged(store: PreferenceDataStore, key: String) {
        if (key == "serviceMode") {
            // Queued onto the handler's thread rather than run inside the preference callback;
            // disconnecting first drops the binding made for the old mode before binding again.
            handler.post {
                shadowsocksConnection.disconnect(this)
                shadowsocksConnection.connect(this, this)
            }
        }
    }
    override fun onServiceConnected(service: IShadowsocksService) {
        updateState(try {
            // service.state is an ordinal into ServiceState; if the remote call fails, the screen
            // falls back to Idle.
            ServiceState.values()[service.state]
        } catch (_: RemoteException) {
            ServiceState.Idle
        })
    }
    override fun stateChanged(state: ServiceState, profileName: String?, msg: String?) {
        updateState(state, msg, true)
    }
    /**
     * The single place where service state becomes UI. A non-null msg is shown as an error, and
     * only Stopped without a msg clears the text, so an error survives the stop that follows it.
     * Idle and any other unlisted state change no buttons.
     */
    private fun updateState(state: ServiceState, msg: String? = null, animate: Boolean = false) {
        if (msg != null) {
            setStatus(getString(R.string.vpn_error, msg))
        }
        serviceState = state
        stateListener?.invoke(state)


        if (serviceState == ServiceState.Connected) {
            statusText.text = "VPN Connected"
            connectButton.visibility = View.GONE
            disconnectButton.visibility = View.VISIBLE
            sessionView.visibility= View.VISIBLE
            AppPrefs.getInstance().putStringNow("VPNStatus", "Connected")
        }else if (serviceState == ServiceState.Stopped) {
            if (msg == null) {
                setStatus("")
            }
            AppPrefs.getInstance().putStringNow("VPNStatus", "Disconnected")
            connectButton.visibility = View.VISIBLE
            disconnectButton.visibility = View.GONE
            sessionView.visibility= View.GONE
            if (msg == null) statusText.text = "Connect VPN"
        } else if (serviceState == ServiceState.Connecting) {
            connectButton.visibility = View.VISIBLE
            disconnectButton.visibility = View.GONE
            sessionView.visibility= View.GONE
            statusText.text = "Connecting"

            AppPrefs.getInstance().putStringNow("VPNStatus", "Disconnected")
        }
    }

    override fun onServiceDisconnected() {
        updateState(ServiceState.Idle)
    }

    /**
     * When the service process dies, the binding is dropped and made again so that callbacks
     * resume.
     */
    override fun onBinderDied() {
        shadowsocksConnection.disconnect(this)
        shadowsocksConnection.connect(this, this)
    }
    /**
     * Request code 1 matches startVpn's permission request; startVpn also calls this directly with
     * RESULT_OK when no permission dialog is needed. A refusal sends the user to LoginActivity and
     * closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        1 -> {
            if (resultCode == Activity.RESULT_OK) {
                VpnController.start()
            } else {
                setStatus(getString(R.string.vpn_permission_denied))
                startActivity(Intent(this@MainActivity.baseContext, LoginActivity::class.java))
                finish()
            }
        }
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    private fun disconnectVpn(){
        // VPNStatus is written as Disconnected even when no service was running.
        if (serviceState.isActive) VpnController.stop()
        AppPrefs.getInstance().putStringNow("VPNStatus", "Disconnected")

    }
    private fun connectVpn(){
        startVpn()
    }
    private fun startVpn(){
        // Stored in epoch seconds as the zero point for the connected-time display, and kept so
        // that a screen opened again while connected counts from the same point.
        connectStartSeconds = (System.currentTimeMillis()/1000).toInt()
        AppPrefs.getInstance().putLongNow("connectStartSeconds", connectStartSeconds.toLong())
         when {
            Core.serviceMode == "vpn" -> {
                // VpnService.prepare returns an Intent only when the user has not yet granted VPN
                // rights; null means the service can start at once. Other service modes need no
                // permission.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 1)

                } else onActivityResult(1, Activity.RESULT_OK, null)
            }
            else -> VpnController.start()
        }

    }
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back keeps the task alive in the background instead of finishing, so the VPN, the timers
        // and the binding all stay in place.
        moveTaskToBack(true)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // When check yields null, onCreate returns before any view is bound.
        SingleInstanceActivity.check(this) ?: return
        setContentView(R.layout.activity)
        statusText = findViewById<TextView>(R.id.txtStatus)
        expireText = findViewById<TextView>(R.id.tvExpired)
        txTotalText = findViewById<TextView>(R.id.valtxTotal)
        rxTotalText = findViewById<TextView>(R.id.valrxTotal)
        txRateText = findViewById<TextView>(R.id.valtxRate)
        rxRateText = findViewById<TextView>(R.id.valrxRate)
        connectedTimeText = findViewById<TextView>(R.id.connectedTime)
         sessionView = findViewById<LinearLayout>(R.id.sessionView)
        connectButton = findViewById<Button>(R.id.btnConnect)
        // Ticks every 1000 ms starting now; the timer thread hops to the UI thread because
        // updateConnectedTime writes a TextView.
        val timer = Timer("timer", false).also { timers += it }
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    updateConnectedTime()

                }
            }

        }, 0, 1000)

        // Ends the session once it is older than expirySeconds
        val timer2 = Timer("timer", false).also { timers += it }
        timer2.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // loggedTime defaults to the current time, so a missing value gives an age of 0
                // and never expires. For example, a login stored 100000 seconds ago exceeds 86400
                // and triggers the stop.
                if ((System.currentTimeMillis()/1000).toInt() - AppPrefs.getInstance().getLong("loggedTime", (System.currentTimeMillis()/1000)) > expirySeconds) {
                    try {
                        if (serviceState.isActive) {
                            VpnController.stop()
                        }
                        startActivity(
                            Intent(
                                this@MainActivity.applicationContext,
                                LoginActivity::class.java
                            )
                        )
                        finish()
                        // Cancels only this TimerTask, so a successful expiry runs its body once;
                        // any exception inside the block is ignored and the check repeats on the
                        // next tick.
                        this.cancel()
                    } catch (ex: Exception) {

                    }
                }
            }

        }, 0, 1000)
        // vpnData is read as JSON with a servers array of objects holding location, ip, icon and
        // id. An empty or malformed string throws JSONException, leaving servers empty or holding
        // only the entries read before the bad one.
        val vpnData = AppPrefs.getInstance().getString("vpnData","")
        val servers = ArrayList<Server>()
        try {
            val json = JSONObject(vpnData)
            val array = json.getJSONArray("servers")
            if (array.length()>0){
                for (i in 0 until array.length()){
                    val obj = array.getJSONObject(i)
                    val location = obj.getString("location")
                    val ip = obj.getString("ip")
                    val icon = obj.getString("icon")
                    val id = obj.getString("id")
                    servers.add(Server(id,location,ip,icon))
                }
            }
        }catch (error:JSONException){
            error.printStackTrace()
        }
        exitButton = findViewById(R.id.exitApp)
        exitButton.setOnClickListener {
            disconnectVpn()
            val intent = Intent(this@MainActivity.baseContext, LoginActivity::class.java)
            this@MainActivity.startActivity(intent)
            this@MainActivity.finish()
        }
        connectButton = findViewById(R.id.btnConnect)
        connectButton.setOnClickListener {
            try {
                ProfileManager.ensureOpen()
                // Profile 1 is the only profile this screen uses; a fresh Profile is created when
                // none is stored.
                val profile = ProfileManager.getProfile(1) ?: Profile()

                profile.id=1

                val rand = Random()
                // Picks a server uniformly at random. With an empty list, nextInt(0) throws, the
                // catch below prints the stack trace, and no connection is attempted.
                val selectedIndex =rand.nextInt(servers.size)
                // The host field receives the server's id, not its ip.
                profile.host = servers.get(selectedIndex).id
                ProfileManager.saveProfile(profile)
                connectVpn()
            }catch (error:Exception){
                error.printStackTrace()
            }
        }
        disconnectButton = findViewById<Button>(R.id.btnDisconnect)
        disconnectButton.setOnClickListener {
            disconnectVpn()
        }
        ProfileManager.ensureOpen()
        val profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id=1

        // Starts the network lookup of the expiry text as soon as the views exist.
        loadExpiry()
        val timer3 = Timer("timer", false).also { timers += it }
        timer3.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    updateConnectedTime()

                }
            }

        }, 0, 1000)

        // Resets the UI to Idle before binding; the actual state arrives later via
        // onServiceConnected.
        updateState(ServiceState.Idle)
        shadowsocksConnection.connect(this, this)
        Core.callbacks.register(this)

    }
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the register and connect done at the end of onCreate, and stops its timers.
        Core.callbacks.unregister(this)
        timers.forEach { it.cancel() }
        shadowsocksConnection.disconnect(this)
        // Tells Android Backup that app data changed so that a backup gets scheduled.
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Shows the time elapsed since connectStartSeconds as mm:ss, without wrapping minutes at 60.
     * For example, 3725 elapsed seconds give 62 minutes and 5 seconds, shown as 62:05.
     */
    private fun updateConnectedTime(){
        val seconds = (System.currentTimeMillis()/1000).toInt()
        val minutes = (seconds - connectStartSeconds)/60
        val remainingSeconds = (seconds - connectStartSeconds)%60
        connectedTimeText.text = String.format("%02d",minutes)+":"+String.format("%02d",remainingSeconds)
    }
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return when {
            // Ctrl+G starts a connection with the current profile; returning true marks the key as
            // handled.
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                connectVpn()
                true
            }
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {

                true
            }
            else -> false
        }
    }

    override fun onStart() {
        super.onStart()
        // Traffic stats are polled every 500 ms between onStart and onStop, and onStop sets the
        // interval back to 0.
        shadowsocksConnection.setTrafficPollingInterval(500)
    }

    override fun onStop() {
        shadowsocksConnection.setTrafficPollingInterval(0)
        super.onStop()
    }
    
    /**
     * Builds a fresh Volley queue on each call and asks profile 1's url for the expiry, passing
     * the username URL-encoded as a query parameter. For example, url /check and username "a b"
     * give /check?username=a%20b.
     */
    fun loadExpiry(){
        expireText.text = "Expire Date : Checking"
        ProfileManager.ensureOpen()
        val profile = ProfileManager.getProfile(1) ?: Profile()
        profile.id=1
        val queue: RequestQueue = Volley.newRequestQueue(this)
        val url = profile.url + "?username=" + Uri.encode(profile.username)
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            { response -> expireText.text = "Expire Date : "+response },
            { expireText.text = "" })


        queue.add(stringRequest)
    }
}
