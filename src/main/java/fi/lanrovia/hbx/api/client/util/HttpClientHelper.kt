/*
 * Builds API URLs, opens HTTP connections and sets up the network state they rely on. Every URL
 * getter reads the server base from default shared preferences, falls back to the service_url
 * resource, and appends path resources as they are, with no separator added. getHttpURLConnection
 * gives each connection fixed timeouts and no automatic redirects, and setMethod then forces
 * request methods that the connection rejects. initHttpCache must finish before deleteCache or
 * flushCache have any effect. initCustomKeyStore must run before secure connections are opened, or
 * they will not use its factory.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.displaybitmaps.util.Utils
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.NullHostNameVerifier
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object HttpClientHelper {
    private val logTag = HttpClientHelper::class.java.simpleName
    /**
     * Found once, in init, through reflection on HttpURLConnection's method field and reused by
     * setMethod. If the field is missing, initialising the object fails with
     * IllegalStateException.
     */
    private var methodField: Field? = null

    init {
        try {
            methodField = HttpURLConnection::class.java.getDeclaredField("method")
            methodField!!.setAccessible(true)
        } catch (e: NoSuchFieldException) {
            throw IllegalStateException(e)
        }

    }

    var hasDeviceRegisterForm = true

    @JvmStatic
    fun deleteCache() {
        val responseCache = HttpResponseCache.getInstalled()
        if (responseCache != null) {
            try {
                responseCache.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    @JvmStatic
    fun flushCache() {
        // Does nothing when no cache is installed.
        val responseCache = HttpResponseCache.getInstalled()
        responseCache?.flush()
    }

    @JvmStatic
    fun getServiceUri(context: Context): Uri {
        return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_path)).buildUpon().build()
    }

    @JvmStatic
    fun getServiceUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_path)
    }

    @JvmStatic
    fun initHttpCache(f: Context) {
        // Runs in the background, and the returned Deferred is dropped, so callers cannot tell
        // when installation is done. The cache sits in cacheDir/http and is capped at 10 * 1024 *
        // 1024 = 10,485,760 bytes. A failure is only logged.
        GlobalScope.async {
            try {
                HttpResponseCache.install(File(f.cacheDir, "http"), (10 * 1024 * 1024).toLong())
            } catch (e: IOException) {
                Log.i(logTag, "HTTP response cache installation failed:$e")
            }
        }
    }

    @JvmStatic
    fun trimCache(context: Context) {
        try {
            val dir = context.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteRecursively(dir)
            }
        } catch (e: Exception) {
        }

    }

    fun deleteRecursively(file: File?): Boolean {
        // Children are deleted first because File.delete only removes empty directories. The first
        // failure stops the walk and returns false, leaving later entries in place.
        if (file != null && file.isDirectory) {
            for (s in file.list()) {
                if (!deleteRecursively(File(file, s))) return false
            }
        }
        return file!!.delete()
    }

    @Throws(IOException::class)
    fun getHttpURLConnection(url: URL): HttpURLConnection {
        val protocol = url.protocol
        // matches needs the whole protocol to equal "https", so only such URLs take the
        // HttpsURLConnection branch.
        val isSecure = protocol.matches("https".toRegex())

        var urlConnection: HttpURLConnection
        if (isSecure) {
            urlConnection = url.openConnection() as HttpsURLConnection
            // True only on API levels up to and including LOLLIPOP (21). On those, the
            // connection's own factory is wrapped in Tls12SocketFactory.
            if (Build.VERSION_CODES.LOLLIPOP >= android.os.Build.VERSION.SDK_INT) {
                val factory = Tls12SocketFactory(urlConnection.sslSocketFactory)
                urlConnection.sslSocketFactory = factory
            }
        } else {
            urlConnection = url.openConnection() as HttpURLConnection
        }

        // The read timeout of 180000 ms is three minutes and the connect timeout of 10000 ms is
        // ten seconds. Redirects are not followed, so callers get 3xx responses themselves.
        urlConnection.readTimeout = 180000
        urlConnection.connectTimeout = 10000
        urlConnection.instanceFollowRedirects = false

        return urlConnection
    }

    fun getMediaQueryLink(context: Context): Link {
        // A Link with an empty relation whose href is the server base, then the API path, then the
        // query path.
        return Link("", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_path) + context.getString(R.string.hbx_api_query_path))
    }

    fun getMediaQueryUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_path) + context.getString(R.string.hbx_api_query_path)
    }

    fun getMenuUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_path)
    }

    fun getPublicMediaQueryUrl(context: Context): String {
        // Uses the public API path in place of hbx_api_path.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url)) + context.getString(R.string.hbx_api_pub_path) + context.getString(R.string.hbx_api_query_path)
    }

    fun getServerUrl(context: Context): String? {
        // Only the bare server base, with no path appended.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url))
    }

    fun getSslFactory(): SSLSocketFactory {
        // Wraps the factory of SSLContext.getDefault(), which initCustomKeyStore's
        // setDefaultSSLSocketFactory call does not change.
        return Tls12SocketFactory(SSLContext.getDefault().socketFactory)
    }

    fun initCustomKeyStore(context: Context) {
        //Load CAs from an InputStream
        var caInput: InputStream = context.resources.openRawResource(R.raw.hiboxtruststore)
        // If KeyStore.getInstance fails, ks stays null. Load errors are only printed, and the
        // resource stream is closed in finally on every path.
        var ks: KeyStore? = null
        try {
            ks = KeyStore.getInstance("BKS")
            val store_password = "secret".toCharArray()
            ks.load(caInput, store_password)
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                caInput.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        //Create a TrustManager that trusts the CAs in our KeyStore
        try {
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            // The trust managers trust the certificates in the keystore loaded above.
            tmf.init(ks)

            val kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm()
            val kmf = KeyManagerFactory.getInstance(kmfAlgorithm)
            // The key managers are set up without a keystore.
            kmf.init(null, "".toCharArray())


            //Create an SSLContext that uses our TrustManager
            val context = SSLContext.getInstance("TLS")
            context.init(kmf.keyManagers, tmf.trustManagers, null)
            // Becomes the default only for HttpsURLConnection instances created after this call.
            // Any setup failure is only printed and leaves the earlier default in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: UnrecoverableKeyException) {
            e.printStackTrace()
        }

    }

    /**
     * setRequestMethod throws ProtocolException for methods it does not accept, such as PATCH, or
     * once the connection is connected. In that case, when Utils.hasLollipop() is true, the method
     * is written straight into the reflected field. Otherwise the request goes out as POST, and
     * the override header carries the wanted method. Failures in this fallback are only printed,
     * and the method stays as it was.
     */
    fun setMethod(urlConnection: HttpURLConnection, method: String) {
        try {
            urlConnection.setRequestMethod(method)
        } catch (e: ProtocolException) {
            try {
                if (Utils.hasLollipop()) {
                    // Change the already instantiated HttpUrlConnection
                    // to use the new method field value.
                    methodField!!.set(urlConnection, method)
                } else {
                    // Otherwise pass the method in the X-HTTP-Method-Override
                    // header and send the request as POST.
                    urlConnection.setRequestProperty("X-HTTP-Method-Override", method)
                    urlConnection.setRequestMethod("POST")
                }
            } catch (e1: ProtocolException) {
                e1.printStackTrace()
            } catch (e1: IllegalAccessException) {
                e1.printStackTrace()
            }

        }

    }
}
