package server

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Properties
import model.DiscoveredServer

/**
 * Autodécouverte LAN (UDP) : le serveur répond à chaque demande de recherche
 * par son code de connexion et ses ports d'authentification et de données.
 * L'IP du serveur est celle d'où vient la réponse.
 */
class DiscoveryServer private constructor(
    private val socket: DatagramSocket,
    private val reply: ByteArray,
) {
    companion object {
        const val DISCOVERY_PORT = 9093
        private const val REQUEST = "AMANAH_DISCOVER"
        private const val REPLY_PREFIX = "AMANAH_SERVER"
        private const val DEFAULT_SCAN_ADDRESS = "127.0.0.1"

        fun start(code: String, authPort: Int = 9091, dataPort: Int = 9092, port: Int = DISCOVERY_PORT): DiscoveryServer =
            DiscoveryServer(DatagramSocket(port), "$REPLY_PREFIX|$code|$authPort|$dataPort".toByteArray(Charsets.UTF_8))

        /**
         * Adresse vers laquelle part la recherche : clé `discovery_address` de
         * ~/.amanah-compta/settings.properties (sur un réseau local, l'adresse
         * de diffusion, ex. 255.255.255.255), 127.0.0.1 par défaut.
         */
        fun scanAddress(): String {
            val f = File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
            if (!f.exists()) return DEFAULT_SCAN_ADDRESS
            val props = Properties().apply { f.inputStream().use { load(it) } }
            return props.getProperty("discovery_address", "").ifBlank { DEFAULT_SCAN_ADDRESS }
        }

        /** Bloquant : envoie une demande puis collecte les réponses pendant [timeoutMs]. */
        fun scan(address: String = scanAddress(), timeoutMs: Int = 2_000, port: Int = DISCOVERY_PORT): List<DiscoveredServer> {
            val found = linkedSetOf<DiscoveredServer>()
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val request = REQUEST.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(address), port))
                val deadline = System.currentTimeMillis() + timeoutMs
                val buf = ByteArray(512)
                while (true) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                    val parts = String(packet.data, 0, packet.length, Charsets.UTF_8).split("|")
                    if (parts.size != 4 || parts[0] != REPLY_PREFIX) continue
                    val authPort = parts[2].toIntOrNull() ?: continue
                    val dataPort = parts[3].toIntOrNull() ?: continue
                    found += DiscoveredServer(parts[1], packet.address.hostAddress, authPort, dataPort)
                }
            }
            return found.toList()
        }
    }

    init {
        Thread({
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: SocketException) { break }
                if (String(packet.data, 0, packet.length, Charsets.UTF_8) == REQUEST) {
                    runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
                }
            }
        }, "discovery-server").apply { isDaemon = true }.start()
    }

    fun stop() {
        socket.close()
    }
}
