package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSession

/**
 * Reads HAL resources over HTTP and parses them into [ReadableRepresentation] objects.
 * Also keeps the auth tokens that are applied to the requests.
 */
class HalReader : HostnameVerifier {

    private var context: Context
    private val realm: String?
    private val requireAuth = false
    /**
     * Only SSL handshake failures are recorded here, and nothing in this class resets the value.
     * hasException() therefore stays true after the first such failure.
     */
    var lastException: Exception? = null
        private set
    val errorResponseRR: ReadableRepresentation? get() = errorResponse
    private var errorResponse: ReadableRepresentation? = null
    var redirectLocation: String? = null
        private set
    var host: String? = null
        private set
    /**
     * The value stays -1 until the first response arrives. sendForm sets it to 400 for an empty
     * form without sending anything.
     */
    var responseCode = -1
        private set

    /**
     * @param context Application context.
     */
    constructor(context: Context) {
        this.context = context
        realm = null
    }

    /**
     * @param context Application context.
     * @param aRealm  Realm to be used in communications with HBX.
     */
    constructor(context: Context, aRealm: String) {
        this.context = context
        realm = aRealm
    }

    // ======================================== PUBLIC METHODS

    /**
     * Fetches the resource behind the given link relation of the representation.
     * Relations other than index, self, next, last and first are prefixed with the realm.
     */
    fun getHalFromRelLink(rr: ReadableRepresentation?, relLink: String?): ReadableRepresentation? {
        var tag = TAG
        var message: String
        if (rr == null) {
            message = "Readable representation was null"
        } else if (relLink == null) {
            message = "Link was null"
        } else {
            var relLinkTarget: String = relLink
            val regex = "index|self|next|last|first".toRegex()
            // matches() requires the whole string to match. So "self" stays as it is, "selfie" is
            // prefixed, and with realm "xrtv" the rel "channels" becomes "xrtv:channels".
            if (!relLinkTarget.matches(regex) && realm != null) {
                relLinkTarget = "$realm:$relLink"
            }
            val halLink: Link? = rr.getLinkByRel(relLinkTarget)
            if (halLink != null) {
                tag = TAG
                var linkRealm = halLink.rel
                val sepPos = linkRealm.indexOf(":")
                // The realm for the fetch is the part of the rel before the first colon, so
                // "xrtv:channels" gives "xrtv". A rel without a colon uses the instance realm,
                // which may be null.
                linkRealm = if (sepPos != -1) linkRealm.substring(0, sepPos) else realm
                val hal = getHal(halLink.href, linkRealm)
                if (hal == null) {
                    message = "Unable to fetch readable representation for: " + halLink.href
                } else {
                    return hal
                }
            } else {
                message = "No such resource: $relLinkTarget"
            }
        }
        Log.w(tag, message)
        return null
    }

    /**
     * Opens the response stream, unpacking it when the content is gzip encoded.
     */
    protected fun openInputStream(connection: HttpURLConnection): InputStream {
        var inStream: InputStream
        // The encoding is lowercased so that "GZIP" also matches. If there is no Content-Encoding
        // header, the raw stream is returned.
        when (connection.contentEncoding?.lowercase(Locale.getDefault())) {
            "gzip" -> inStream = try {
                // If the gzip header cannot be read, the catches below fall back to the raw
                // stream, so the caller always gets a stream.
                GZIPInputStream(connection.inputStream, DATA_BUFFER_SIZE)
            } catch (e: ZipException) {
                Log.e(TAG, "Unable to unpack data", e)
                connection.inputStream
            } catch (e: IOException) {
                Log.e(TAG, "IOException trying to unpack data", e)
                connection.inputStream
            }
            else -> inStream = connection.inputStream
        }
        return inStream
    }

    /**
     * Loads the auth token for a host. An elevated token in memory is preferred, then a normal token
     * in memory, then the normal token stored in the shared preferences.
     *
     * @param host host to load the auth token for
     * @return auth token, or null if there is none
     */
    private fun loadAuthToken(host: String): String? {
        // Token keys are "<tokenName>-elevated-<host>" and "<tokenName>-<host>". With tokenName
        // "HBX" and host "h", these are "HBX-elevated-h" and "HBX-h".
        val elTokenName = "${tokenName}-elevated-$host"
        var authToken: String? = null
        // Latest elevated token may exist.
        synchronized(authTokens) {
            if (authTokens.containsKey(elTokenName)) {
                authToken = authTokens[elTokenName]
            }
        }
        // Normal token.
        val normalTokenName = "$tokenName-$host"
        synchronized(authTokens) {
            if (authToken.isNullOrEmpty()) {
                if (authTokens.containsKey(normalTokenName)) {
                    authToken = authTokens[normalTokenName]
                }
            }
        }
        // If the applicable pair was not found.
        if (authToken.isNullOrEmpty()) {
            // If there are no tokens in memory, try load one from context.
            authToken = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(normalTokenName, null)
            // If there is auth token to get from context, save it for faster use.
            if (authToken != null) {
                // This caches the preferences token in memory. It also writes the same value back
                // to preferences, because normal tokens are always persisted.
                storeContextToken(host, authToken, false)
            }
        }
        return authToken
    }

    private fun logElapsed(msg: String, timeStart: Long) {
        val elapsed = System.currentTimeMillis() - timeStart
        // Only requests that take 5000 ms or longer are logged. A request that takes 4999 ms stays
        // silent.
        if (elapsed >= 5000) {
            Log.w(TAG, "$msg @ [${elapsed}ms]")
        }
    }

    /**
     * Clears the elevated auth tokens and retries the request without them.
     */
    private fun retryWithElevatedToken(url: String, realm: String?, contentType: String?, body: String?, requestMethod: String?): ReadableRepresentation? {
        Log.w(TAG, "Elevated token expired. Downgrading and retrying request.")
        // Clearing must come before the retry. The retried request then finds no elevated key and
        // cannot report ELEVATED again, so a 401/403 leads to at most one retry.
        clearElevatedAuthTokens()
        // A null content type or body marks a GET path. POST and PUT always pass both, so they are
        // resent through doRequest.
        return if (contentType != null && body != null) { // POST, PUT
            doRequest(url, realm, contentType, body, requestMethod)
        } else { // GET, DELETE
            getHal(if (requestMethod == RequestMethod.DELETE.toString()) RequestMethod.DELETE else RequestMethod.GET, url, realm)
        }
    }

    /**
     * Reads the error response body into the error representation.
     */
    private fun parseErrorBody(connection: HttpURLConnection, factory: JsonRepresentationFactory) {
        var inp: BufferedInputStream? = null
        try {
            inp = BufferedInputStream(connection.errorStream)
            errorResponse = factory.readRepresentation(
                MIME_APPLICATION_HAL_JSON,
                InputStreamReader(inp, CHAR_ENCODING)
            )
        } catch (e: RepresentationException) {
            // Callers read MESSAGE_ATTRIB from errorResponse, so an unparsable error body is
            // replaced with a representation that still carries a message.
            errorResponse = JsonRepresentationFactory().newRepresentation().withProperty(MESSAGE_ATTRIB, "Unable to parse response properties")
            Log.w(TAG, e.message)
        } catch (e: UnsupportedEncodingException) {
            errorResponse = JsonRepresentationFactory().newRepresentation().withProperty(MESSAGE_ATTRIB, "Unable to parse response properties")
            Log.w(TAG, e.message)
        } finally {
            // A failure to close is only logged, so it never replaces the outcome of the parse.
            try { inp?.close() } catch (e: IOException) { Log.w(TAG, e) }
        }
    }

    /**
     * Sends a request with a body and parses the HAL response.
     */
    private fun doRequest(url: String, realm: String?, contentType: String?, body: String?, requestMethod: String?): ReadableRepresentation? {
        var hal: ReadableRepresentation?
        var connection: HttpURLConnection? = null
        val factory = JsonRepresentationFactory()

        val timeStart = System.currentTimeMillis()
        try {
            // This is a static switch, so it turns off automatic redirects for every
            // HttpURLConnection in the process. Redirect statuses reach the switch below instead
            // of being followed silently.
            HttpURLConnection.setFollowRedirects(false)
            // Characters in ALLOWED_URI_CHARS stay as they are, and everything else is
            // percent-encoded. For example, "a b?x=1" becomes "a%20b?x=1". Keeping '%' prevents
            // already encoded sequences from being encoded twice.
            val createUrl = URL(Uri.encode(url, ALLOWED_URI_CHARS))
            connection = HttpClientHelper.getHttpURLConnection(createUrl)
            if (!requestMethod.isNullOrEmpty()) {
                HttpClientHelper.setMethod(connection, requestMethod)
            }
            connection.doOutput = true
            connection.useCaches = false
            if (body != null) {
                // Chunked mode sends the body without a Content-Length, using the body length as
                // the chunk size.
                connection.setChunkedStreamingMode(body.length)
            }
            addDefaultHeaders(connection)
            connection.setRequestProperty("Content-Type", contentType)
            val tokenStatus = applyAuthHeader(connection)
            connection.requestProperties
            val bw = BufferedWriter(OutputStreamWriter(connection.outputStream, CHAR_ENCODING))
            bw.write(body)
            // An empty body still writes a newline, so the output stream always receives some data
            // before the response is read.
            if (body.isNullOrEmpty()) {
                bw.write("\n")
            }
            bw.flush()
            bw.close()
            // Reading the response code is what sends the request and waits for the reply. Every
            // header must be set before this point.
            responseCode = connection.responseCode
            recordHost(connection)
            when (responseCode) {
                200, 201, 202 -> {
                    recordHost(connection)
                    val inStream = openInputStream(connection)
                    hal = factory.readRepresentation(
                        MIME_APPLICATION_HAL_JSON,
                        InputStreamReader(inStream, CHAR_ENCODING)
                    )
                    inStream.close()
                }
                // A 204 returns null just as a failure does, so responseCode is the only way to
                // tell the two apart.
                204 -> hal = null
                500, 400 -> {
                    hal = null
                    parseErrorBody(connection, factory)
                    val msg: String? = errorResponse?.getValue(MESSAGE_ATTRIB) as? String
                    Log.w(TAG, "Server error: ${createUrl.toExternalForm()} ($responseCode)\n$msg")
                }
                401, 403 -> {
                    hal = null
                    if (tokenStatus == AuthTokenStatus.ELEVATED) {
                        hal = retryWithElevatedToken(url, realm, contentType, body, requestMethod)
                    } else {
                        parseErrorBody(connection, factory)
                        Log.w(TAG, "Unauthorized ${createUrl.toExternalForm()} (${responseCode})")
                    }
                }
                301, 302, 303 -> {
                    // A redirect is refetched as a GET with the same realm, and the body is not
                    // resent.
                    hal = getHal(connection.getHeaderField("Location")?.let { URL(connection.url, it).toString() } ?: connection.url.toString(), realm)
                }
                else -> {
                    hal = null
                    Log.w(TAG, "Unexpected status code (" + connection.getResponseCode() + ")")
                }
            }
        } catch (e: IllegalStateException) {
            hal = null
            Log.e(TAG, e.message)
            e.printStackTrace()
        } catch (e: RepresentationException) {
            hal = null
            Log.w(TAG, "Error parsing response: \n$e")
        } catch (e: InterruptedIOException) {
            hal = null
            e.message?.let { Log.w(TAG, it) }
        } catch (e: SSLHandshakeException) {
            hal = null
            lastException = e
            Log.w(TAG, e)
        } catch (e: IOException) {
            hal = null
            Log.w(TAG, e)
        } finally {
            // disconnect runs on every path, including early failures where no connection exists
            // yet.
            connection?.disconnect()
        }

        logElapsed("HTTPResponse parsed", timeStart)
        return hal
    }

    /**
     * Applies Auth -token.
     *
     * @param connection HttpUrlConnection to apply Auth token for
     * @return status of the applied token. If an elevated token was used, a failed request is retried without it.
     */
    private fun applyAuthHeader(connection: HttpURLConnection): AuthTokenStatus {
        val url = connection.url
        val host = url.host
        if (host == null || tokenName.isNullOrEmpty()) {
            return AuthTokenStatus.NO_TOKEN
        }
        var tokenStatus = AuthTokenStatus.NO_TOKEN
        // Check first elevated token as priority check.
        val elevatedTokenName = "${tokenName}-elevated-$host"
        // This starts as "" so the empty checks below fall through to the normal token. The
        // variable ends up holding whichever token is chosen, elevated or not.
        var elevatedToken: String? = ""
        synchronized(authTokens) {
            if (authTokens.containsKey(elevatedTokenName)) {
                elevatedToken = authTokens[elevatedTokenName]
                // ELEVATED is reported whenever the elevated key exists. The 401/403 branches rely
                // on this status to decide whether to drop the elevated tokens and retry.
                tokenStatus = AuthTokenStatus.ELEVATED
            }
        }
        // Normal token is checked next.
        val normalTokenName = "$tokenName-$host"
        synchronized(authTokens) {
            if (elevatedToken.isNullOrEmpty()) {
                if (authTokens.containsKey(normalTokenName)) {
                    elevatedToken = authTokens[normalTokenName]
                    tokenStatus = AuthTokenStatus.LOADED
                }
            }
        }
        if (elevatedToken.isNullOrEmpty()) {
            // Token stored in the shared preferences.
            elevatedToken = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(normalTokenName, null)
            if (elevatedToken == null) {
                // There was no token to apply to the call.
                return AuthTokenStatus.NO_TOKEN
            }
            tokenStatus = AuthTokenStatus.LOADED
            // Keep the stored token in memory.
            storeContextToken(host, elevatedToken, false)
        }
        // Header example: tokenName "HBX", token "abc" and realm "xrtv" give `HBX apikey="abc",
        // realm="xrtv"`. The realm comes from the instance, not from the realm argument of the
        // calling request.
        connection.setRequestProperty("Authorization", "$tokenName apikey=\"$elevatedToken\", realm=\"$realm\"")
        return tokenStatus
    }

    /**
     * Records host where request was sent.
     */
    private fun recordHost(connection: HttpURLConnection) {
        host = connection.url.host
    }

    /**
     * Adds default headers into request.
     */
    private fun addDefaultHeaders(connection: HttpURLConnection) {
        connection.addRequestProperty("Accept", "$MIME_APPLICATION_HAL_JSON, $MIME_APPLICATION_JSON")
        connection.addRequestProperty("Accept-Encoding", "gzip")
        connection.addRequestProperty("Accept-Encoding", "deflate")
        connection.addRequestProperty("Accept-Charset", CHAR_ENCODING)
        connection.addRequestProperty("Accept-Language", LocaleHelper.currentLocale.language)
        if (connection is HttpsURLConnection) {
            connection.addRequestProperty("X-Forwarded-Ssl", "on")
        }
    }

    /**
     * Returns the auth token for the host of the service URI.
     */
    fun getAuthToken(): String? {
        return HttpClientHelper.getServiceUri(context).host?.let { loadAuthToken(it) }
    }

    /**
     * Fetches the resource behind the given link.
     */
    fun getHal(link: Link): ReadableRepresentation? {
        return getHal(link.href, realm)
    }

    /**
     * Generic fetch -method. Provides read access to resource link. Use postHal for sending data and putHal for updates.
     *
     * @param method Request method
     * @param url    Handled link value
     * @param realm  Realm used when the request is retried
     * @return Parsed representation, or null on failure or when there is no content.
     */
    @JvmOverloads
    fun getHal(method: RequestMethod, url: String, realm: String? = this.realm): ReadableRepresentation? {
        var body: ReadableRepresentation?
        var connection: HttpURLConnection? = null
        val factory = JsonRepresentationFactory()
        val timeStart = System.currentTimeMillis()
        // Filter out before connect, if there is no chance to get connection.
        if (!isInternetAvailable(context)) {
            return null
        }
        try {
            val createUrl = URL(Uri.encode(url, ALLOWED_URI_CHARS))
            connection = HttpClientHelper.getHttpURLConnection(createUrl)
            connection.requestMethod = method.toString()
            connection.doInput = true
            connection.doOutput = false
            addDefaultHeaders(connection)
            val tokenStatus = applyAuthHeader(connection)
            // When auth is required, requests without a token are not made.
            if (requireAuth && tokenStatus == AuthTokenStatus.NO_TOKEN) {
                return null
            }
            connection.requestProperties
            responseCode = connection.responseCode
            when (responseCode) {
                // Bodies of 300 and 303 responses are parsed as HAL as well. For a 303 the
                // Location header is kept in redirectLocation. It is not cleared on other
                // responses, so it holds the last 303 target.
                200, 300, 303 -> {
                    if (responseCode == 303) {
                        redirectLocation = connection.getHeaderField("Location")
                    }
                    recordHost(connection)
                    val inStream = openInputStream(connection)
                    body = factory.readRepresentation(
                        MIME_APPLICATION_HAL_JSON,
                        InputStreamReader(inStream, CHAR_ENCODING)
                    )
                    // available() is only an estimate from the stream, so this warning is a hint
                    // and does not affect the result.
                    if (inStream.available() > 0) {
                        Log.w(TAG, "All data was not read")
                    }
                    inStream.close()
                }
                204 -> body = null
                500, 400 -> {
                    body = null
                    parseErrorBody(connection, factory)
                    val msg = errorResponse?.getValue(MESSAGE_ATTRIB) as? String
                    Log.w(TAG, "Server error: ${createUrl.toExternalForm()} ($responseCode): \n$msg")
                }
                401, 403 -> {
                    body = null
                    if (tokenStatus == AuthTokenStatus.ELEVATED) {
                        body = retryWithElevatedToken(url, realm, null, null, method.toString())
                    } else {
                        parseErrorBody(connection, factory)
                        val msg = errorResponse?.getValue(MESSAGE_ATTRIB) as? String
                        Log.w(TAG, "Unauthorized ${createUrl.toExternalForm()} ($responseCode): \n$msg")
                    }
                }
                else -> {
                    Log.w(TAG, "Unexpected status code ($responseCode)")
                    body = null
                }
            }
        } catch (e: InterruptedIOException) {
            Log.w(TAG, e.message)
            body = null
        } catch (e: MalformedURLException) {
            Log.e(TAG, e.message)
            body = null
        } catch (e: RepresentationException) {
            Log.w(TAG, "Error parsing response: \n", e)
            body = null
        } catch (e: SSLHandshakeException) {
            lastException = e
            Log.w(TAG, e)
            body = null
        } catch (e: IOException) {
            Log.w(TAG, e)
            body = null
        } catch (e: IllegalStateException) {
            Log.w(TAG, e)
            e.printStackTrace()
            body = null
        } finally {
            connection?.disconnect()
        }
        logElapsed("HTTPResponse parsed", timeStart)
        return body
    }

    /**
     * Verifies the host name against the session with the default verifier.
     */
    override fun verify(hostname: String, session: SSLSession): Boolean {
        // The decision is left entirely to the platform default verifier. This override only adds
        // a log entry on success.
        val verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        if (verified) {
            Log.i("RestUtilImpl", "Approving certificate for $hostname")
        }
        return verified
    }

    /**
     * Generic fetch -method with GET. Provides read access to resource link. Use postHal for sending data and putHal for updates.
     *
     * @param url   Handled link value
     * @param realm Realm used when the request is retried
     * @return Parsed representation, or null on failure or when there is no content.
     */
    @JvmOverloads
    fun getHal(url: String, realm: String? = this.realm): ReadableRepresentation? {
        return getHal(RequestMethod.GET, url, realm)
    }

    /**
     * Auth token states.
     */
    enum class AuthTokenStatus {
        NO_TOKEN,
        LOADED,
        ELEVATED
    }

    /**
     * Exception checker. The last Exception is marked here, if there has been any.
     */
    fun hasException(): Boolean {
        return lastException != null
    }

    /**
     * Check device online. Connectivity / no connectivity to network.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        // Check by API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                val cap = cm.getNetworkCapabilities(cm.activeNetwork)
                if (cap != null) {
                    if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        return true
                    }
                }
            }
        } else {
            if (cm != null) {
                val n = cm.activeNetworkInfo
                if (n != null && n.isConnectedOrConnecting && n.isAvailable) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Posts the query filter as JSON to the link.
     */
    fun postHal(urlLink: Link, queryFilter: MediaQueryFilter): ReadableRepresentation? {
        return doRequest(urlLink.href, realm, MIME_APPLICATION_JSON, queryFilter.toString(), "POST")
    }

    /**
     * Posts JSON data to the link.
     */
    fun postHal(urlLink: Link, jsonData: String): ReadableRepresentation? {
        return doRequest(urlLink.href, realm, MIME_APPLICATION_JSON, jsonData, "POST")
    }

    /**
     * Posts JSON data to the URL.
     */
    fun postHal(urlString: String, jsonData: String): ReadableRepresentation? {
        return doRequest(urlString, realm, MIME_APPLICATION_JSON, jsonData, "POST")
    }

    /**
     * Puts JSON data to the URL.
     */
    fun putHal(urlString: String, jsonData: String): ReadableRepresentation? {
        return doRequest(urlString, realm, MIME_APPLICATION_JSON, jsonData, "PUT")
    }

    /**
     * Removes the token of the service host from memory and from context.
     */
    fun removeContextToken(realm: String) {
        // Tokens are kept under the keys storeContextToken gives them, "<tokenName>-<host>" (and
        // "<tokenName>-elevated-<host>"), for the host of the service URI; the realm is not part of them.
        val host = HttpClientHelper.getServiceUri(context).host
        val elevatedTokenName = "${tokenName}-elevated-$host"
        synchronized(authTokens) {
            authTokens.remove("$tokenName-$host")
            authTokens.remove(elevatedTokenName)
            elevatedTokenKeys.remove(elevatedTokenName)
        }
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        val contextTokenName = "$tokenName-$host"
        if (sp.contains(contextTokenName)) {
            val editor = sp.edit()
            editor.remove(contextTokenName)
            editor.apply()
        }
    }

    /**
     * Submits the data of the Intent form to its link. An empty form sets the response code to 400.
     */
    fun sendForm(form: IntentForm): ReadableRepresentation? {
        val rep: ReadableRepresentation? = null
        val formData = form.toFormString()
        // toFormString only decides whether the form is empty. The body actually sent is
        // form.toString().
        if (formData.isNullOrEmpty()) {
            responseCode = 400
            return rep
        }
        return doRequest(form.href, realm, form.type, form.toString(), form.method)
    }

    /**
     * Stores auth token in memory. Normal tokens are also stored in context, elevated ones only in memory.
     */
    fun storeContextToken(host: String?, token: String?, isElevated: Boolean) {
        if (token == null || host == null) {
            return
        }
        val tokenKey = if (isElevated) "${tokenName}-elevated-$host" else "$tokenName-$host"
        synchronized(authTokens) {
            authTokens[tokenKey] = token
            if (isElevated) {
                elevatedTokenKeys.add(tokenKey)
            }
        }
        // Elevated tokens live only in memory and are lost when the process ends. Normal tokens
        // survive restarts through preferences.
        if (!isElevated) {
            val editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
            editor.putString(tokenKey, token)
            editor.apply()
        }
    }

    /**
     * Request method.
     */
    enum class RequestMethod(private val label: String) {
        GET("GET"), DELETE("DELETE");

        override fun toString(): String {
            return label
        }
    }

    companion object {
        /**
         * Characters left unencoded in request URLs.
         */
        const val ALLOWED_URI_CHARS = "@#&=*+_.,:!?()/~'%"

        /**
         * Link relation of a resource's own URL.
         */
        const val HAL_SELF_LINK = "self"

        /**
         * Default link relation type for data describing object (link denotes doc).
         */
        const val HAL_DESCRIBES_LINK = "describes"

        const val MESSAGE_ATTRIB = "message"

        const val REQUIRED_GRANT_REGEXP = "\\(GrantedApplicationAccess for HBX valid.*\\)"

        const val XRTV_REALM = "xrtv"

        private const val MIME_APPLICATION_HAL_JSON = "application/hal+json"

        private const val MIME_APPLICATION_JSON = "application/json"

        private const val CHAR_ENCODING = "UTF-8"

        private const val DATA_BUFFER_SIZE = 65536

        private const val PREFS_NAME_AUTH_TOKEN = "AUTH_TOKEN_"

        private val TAG = HalReader::class.java.simpleName

        /**
         * The token name is shared by all instances. It stays empty until initHal is called, and
         * while it is empty applyAuthHeader adds no Authorization header.
         */
        private var tokenName = ""

        /**
         * Auth tokens in memory by token key.
         */
        private val authTokens = HashMap<String, String>()

        /**
         * Keys of the elevated tokens in the auth tokens.
         */
        private val elevatedTokenKeys = CopyOnWriteArraySet<String>()

        /**
         * Init this library for use.
         *
         * @param tokenName name of the auth scheme, used in the Authorization header and in the token keys
         */
        fun initHal(tokenName: String) {
            this.tokenName = tokenName
        }

        /**
         * Returns the type of the active network, or TYPE_DUMMY when there is none.
         */
        fun checkNetworkType(context: Context): Int {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val ac = cm.activeNetworkInfo
            if (ac != null) {
                when (ac.type) {
                    // The mobile network type is read but not used.
                    ConnectivityManager.TYPE_MOBILE -> tm.networkType
                }
                return ac.type
            }
            // TYPE_DUMMY is returned when there is no active network, so callers can tell that
            // case apart from real network types.
            return ConnectivityManager.TYPE_DUMMY
        }

        /**
         * Clears tokens for elevated requests.
         *
         * @return Number of tokens cleared.
         */
        fun clearElevatedAuthTokens(): Int {
            var i = 0
            synchronized(authTokens) {
                // The mapped list has one entry per key, so the count equals the number of
                // elevated keys removed. Clearing the set under the same lock keeps the map and
                // the set consistent.
                i = elevatedTokenKeys.mapIndexed { idx, key ->
                    authTokens.remove(key)
                    idx
                }.count()
                elevatedTokenKeys.clear()
            }
            return i
        }
    }
}
