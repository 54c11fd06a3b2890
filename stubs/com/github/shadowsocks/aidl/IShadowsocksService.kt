/* Stand-in for the VPN core's service interface: what a bound connection is handed. */
package com.github.shadowsocks.aidl

/**
 * The real interface also offers the profile name and callback registration.
 */
interface IShadowsocksService {
    /** The ordinal of the service's ServiceState. */
    val state: Int
}
