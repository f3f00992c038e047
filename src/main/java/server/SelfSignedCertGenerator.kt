package server

import javax.net.ssl.SSLContext

// Compile-time placeholder; the network work replaces it with a real self-signed certificate.
object SelfSignedCertGenerator {
    fun buildServerSslContext(): SSLContext = SSLContext.getDefault()
}
