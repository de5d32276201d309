/*
 * Implements HostnameVerifier by returning true for every host name and session, including null
 * ones.
 */
package fi.lanrovia.hbx.api.hal

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Accepts every host name; only for the custom key store set up by HttpClientHelper.
 */
class NullHostNameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean = true
}
