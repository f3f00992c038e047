/*
 * Pairs a server code and IP with separate authentication and data ports.
 */
package model

data class DiscoveredServer(
    val code: String,
    val ip: String,
    val authPort: Int,
    val dataPort: Int
)
