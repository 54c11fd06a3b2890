/* Stand-in for the VPN core's traffic figures: rates in bytes per second, totals in bytes. */
package com.github.shadowsocks.aidl

/**
 * Unlike the real class, this one is not Parcelable and its fields are read-only.
 */
data class TrafficStats(val txRate: Long = 0, val rxRate: Long = 0, val txTotal: Long = 0, val rxTotal: Long = 0)
