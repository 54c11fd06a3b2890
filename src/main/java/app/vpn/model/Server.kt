package app.vpn.model

/** One entry of the server list that the login answers with. */
data class Server(val id: String, val location: String, val ip: String, val icon: String)
