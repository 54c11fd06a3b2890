/*
 * Stand-in for the VPN core's controller (com.github.shadowsocks, not served by any registry):
 * starts and stops the background service in the application that Core was given.
 */
package com.github.shadowsocks

import android.content.Intent
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.preference.Core

object VpnController {
    fun start() {
        Core.app.startService(Intent(Core.app, VpnService::class.java))
    }

    fun stop() {
        Core.app.startService(Intent(Core.app, VpnService::class.java).setAction(VpnService.ACTION_STOP))
    }
}
