/* Stand-in for the VPN core's profile: the fields that the app reads and writes. */
package com.github.shadowsocks.database

/**
 * The real profile also holds port, password and method, among others.
 */
class Profile(var id: Long = 0, var host: String = "", var url: String = "", var username: String = "")
