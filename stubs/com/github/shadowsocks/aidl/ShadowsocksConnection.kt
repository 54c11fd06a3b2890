/*
 * Stand-in for the VPN core's connection to its background service: binds to bg.VpnService and
 * hands its state changes and traffic figures to a Callback on the given handler's thread.
 */
package com.github.shadowsocks.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.bg.VpnService

class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean) :
    ServiceConnection, IBinder.DeathRecipient {
    interface Callback {
        fun stateChanged(state: ServiceState, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        /**
         * This stub never calls it; the real connection forwards it when the service has saved a
         * profile's traffic.
         */
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: VpnService.LocalBinder? = null
    private var trafficInterval = 0L
    private val pollTraffic = object : Runnable {
        override fun run() {
            val binder = binder ?: return
            binder.traffic()?.let { callback?.trafficUpdated(binder.profileId, it) }
            handler.postDelayed(this, trafficInterval)
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        // Always binds bg.VpnService; the real connection picks the service class from the service
        // mode.
        context.bindService(Intent(context, VpnService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        if (connectionActive) context.unbindService(this)
        connectionActive = false
        release()
        callback = null
    }

    /** Asks for traffic figures every [timeout] ms while bound; 0 stops them. */
    fun setTrafficPollingInterval(timeout: Long) {
        trafficInterval = timeout
        handler.removeCallbacks(pollTraffic)
        if (timeout > 0 && binder != null) handler.postDelayed(pollTraffic, timeout)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val binder = service as? VpnService.LocalBinder ?: return
        this.binder = binder
        if (listenForDeath) binder.linkToDeath(this, 0)
        binder.connections += this
        callback?.onServiceConnected(binder)
        setTrafficPollingInterval(trafficInterval)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        release()
        callback?.onServiceDisconnected()
    }

    override fun binderDied() {
        release()
        handler.post { callback?.onBinderDied() }
    }

    /** The service's report of a new state. */
    internal fun stateChanged(state: ServiceState, profileName: String?, msg: String?) {
        handler.post { callback?.stateChanged(state, profileName, msg) }
    }

    private fun release() {
        val binder = binder ?: return
        binder.connections -= this
        if (listenForDeath) binder.unlinkToDeath(this, 0)
        this.binder = null
        handler.removeCallbacks(pollTraffic)
    }
}
