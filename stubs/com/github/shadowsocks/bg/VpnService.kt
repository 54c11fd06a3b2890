/*
 * Stand-in for the VPN core's background service. Its state, the profile it starts from, the
 * binding and the traffic figures are real; the tunnel device itself is not built, since
 * VpnService.Builder gives no tunnel under Robolectric, the app's device here: no packets pass.
 */
package com.github.shadowsocks.bg

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.ProfileManager

class VpnService : android.net.VpnService() {
    companion object {
        const val ACTION_STOP = "com.github.shadowsocks.STOP"
    }

    /** What a bound ShadowsocksConnection is handed. */
    inner class LocalBinder : Binder(), IShadowsocksService {
        override val state get() = this@VpnService.state.ordinal
        val profileId get() = this@VpnService.profileId
        val connections = LinkedHashSet<ShadowsocksConnection>()

        fun traffic() = this@VpnService.traffic()
    }

    private val binder = LocalBinder()
    private var state = ServiceState.Idle
    private var profileId = 0L
    private var txBase = 0L
    private var rxBase = 0L
    private var last = TrafficStats()
    private var lastTime = 0L

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) return stop(null)
        ProfileManager.ensureOpen()
        val profile = ProfileManager.getProfile(1)
        // Always reads profile 1; the real service starts from the profile selected in its data
        // store.
        if (profile == null || profile.host.isEmpty()) return stop("no server chosen")
        profileId = profile.id
        changeState(ServiceState.Connecting, profile.host)
        txBase = android.net.TrafficStats.getTotalTxBytes()
        rxBase = android.net.TrafficStats.getTotalRxBytes()
        last = TrafficStats()
        lastTime = SystemClock.elapsedRealtime()
        changeState(ServiceState.Connected, profile.host)
        return START_NOT_STICKY
    }

    private fun stop(msg: String?): Int {
        changeState(ServiceState.Stopped, null, msg)
        stopSelf()
        return START_NOT_STICKY
    }

    private fun changeState(state: ServiceState, profileName: String? = null, msg: String? = null) {
        this.state = state
        binder.connections.toList().forEach { it.stateChanged(state, profileName, msg) }
    }

    /** Totals since the connect and rates since the last call, from the device's byte counters. */
    private fun traffic(): TrafficStats? {
        if (state != ServiceState.Connected) return null
        val now = SystemClock.elapsedRealtime()
        val millis = maxOf(now - lastTime, 1)
        // Counts all of the device's traffic; the real service counts only what passes through its
        // own proxy.
        val tx = android.net.TrafficStats.getTotalTxBytes() - txBase
        val rx = android.net.TrafficStats.getTotalRxBytes() - rxBase
        last = TrafficStats((tx - last.txTotal) * 1000 / millis, (rx - last.rxTotal) * 1000 / millis, tx, rx)
        lastTime = now
        return last
    }
}
