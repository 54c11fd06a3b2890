/* Stand-in for the VPN core's service states; the service reports a state as its ordinal. */
package com.github.shadowsocks.bg

enum class ServiceState {
    /**
     * The real service states also include Stopping, between Connected and Stopped.
     */
    Idle, Connecting, Connected, Stopped;

    val isActive get() = this == Connecting || this == Connected
}
