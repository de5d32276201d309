/*
 * Wraps another SSLSocketFactory and forwards every overridden socket-creation call to it. Each
 * resulting socket's enabled protocols are replaced with TLSv1.2 and TLSv1.1 before it is
 * returned. Cipher-suite queries pass straight through to the delegate.
 */
package fi.lanrovia.hbx.api.client.util

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
* Enables TLS v1.2 when creating SSLSockets.
*
* @see SSLSocketFactory
*/

class Tls12SocketFactory
/**
* Constructor: initialize the delegate socket factory.
*
* @param delegate the socket factory to which `createSocket()` calls are delegated; cannot be `null`.
*/
(private val delegate:SSLSocketFactory) : SSLSocketFactory() {
  companion object {
    /**
     * setEnabledProtocols replaces the whole set, so any protocol not listed here is disabled on
     * each wrapped socket.
     */
    private val enabledProtocols = arrayOf("TLSv1.2", "TLSv1.1")
  }

  private fun enableTls12(socket: Socket): Socket {
  // Plain sockets are returned unchanged.
  if (socket is SSLSocket)
     socket.enabledProtocols = enabledProtocols
    return socket
}

  override fun createSocket(host: String, port: Int): Socket {
    return enableTls12(this.delegate.createSocket(host, port))
  }

  override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
    return enableTls12(this.delegate.createSocket(host, port, localHost, localPort))
  }

  override fun createSocket(host: InetAddress, port: Int): Socket {
    return enableTls12(this.delegate.createSocket(host, port))
  }

  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
    return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort))
  }



  // Layers TLS over an already connected socket; the same protocol restriction is applied.
  override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
    return enableTls12(this.delegate.createSocket(s, host, port, autoClose))
  }

  // Cipher suites are not altered, only protocols.
  override fun getDefaultCipherSuites(): Array<String> {
    return this.delegate.defaultCipherSuites
  }

  override fun getSupportedCipherSuites(): Array<String> {
    return this.delegate.supportedCipherSuites
  }

}
