package server

// Compile-time placeholder; the network work replaces it with the real LAN announcer.
class DiscoveryServer private constructor() {
    fun stop() {}

    companion object {
        fun start(connectionCode: String): DiscoveryServer = DiscoveryServer()
    }
}
