/*
 * Runs HAL requests on the IO dispatcher, building a new HalReader for each call. Each result is
 * wrapped in QueryData together with the reader, the caller's task id and the reader's response
 * code. GET and POST calls go through queryData, which treats the URL segment array as a path: it
 * fetches the first segment, then follows each later segment as a rel link from the previous
 * response. Delete and form sends make one request directly. The Async variants return a Deferred
 * that has already finished, because coroutineScope and withContext wait for their child
 * coroutines before returning.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.transform.ListTransform
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class HalAPI {

    companion object {
        val TAG: String = HalAPI::class.java.getSimpleName()

        /**
         * Suspends until the request completes and returns its QueryData directly instead of a
         * Deferred.
         */
        suspend fun getHal(context: Context, urlSegment: Array<String>, taskId: Int = 0)  : QueryData
            = coroutineScope {
                    withContext(Dispatchers.IO) { getHalAsync(context, urlSegment, taskId).await() }
                }

        suspend fun getHalAsync(context: Context, urlSegment: Array<String>, taskId: Int = 0) : Deferred<QueryData>
            = coroutineScope {
                withContext(Dispatchers.IO) {
                    async {
                        val halReader = HalReader(context, "xrtv")
                        var queryData = queryData(halReader, taskId, urlSegment, null)

                        return@async(queryData)
                    }
                }
            }

        /**
         * Runs a GET through getHalAsync and maps the final representation with the given
         * transform. A null result from the transform becomes an empty list.
         */
        suspend fun <T : HalResource> getTransformedHal(context: Context, urlSegment: Array<String>, transform: ListTransform<T>) : List<T> {
            val f = getHalAsync(context, urlSegment, 0)
            var retVal = transform.apply(f.await().responseRR) ?: emptyList()
            return retVal
        }

        /**
         * Only the first segment is sent as a POST with the data; any later segments are followed
         * as plain rel-link GETs.
         */
        suspend fun putHal(context: Context, data: String, urlSegment: Array<String>, taskId: Int = 0) : QueryData
            = coroutineScope {
                withContext(Dispatchers.IO) {
                    val halReader = HalReader(context, "xrtv")
                    var queryData = queryData(halReader, taskId, urlSegment, data)
                    queryData
                }
            }

        /**
         * Sends a DELETE to the link's href and wraps the response like any other query.
         */
        suspend fun deleteRecordAsync(context: Context, link: Link, taskId: Int = 0) : Deferred<QueryData>
            = coroutineScope {
                withContext(Dispatchers.IO) {
                    async {
                        val halReader = HalReader(context, "xrtv")
                        var responseRR = halReader.getHal(HalReader.RequestMethod.DELETE, link.href)
                        QueryData(responseRR, halReader, taskId)
                    }
                }
            }

        suspend fun sendFormAsync(context: Context, intentForm: IntentForm, taskId: Int = 0) : Deferred<QueryData>
            = coroutineScope {
                    withContext(Dispatchers.IO) {
                        async {
                            val halReader = HalReader(context, "xrtv")
                            var responseRR = halReader.sendForm(intentForm)
                            QueryData(responseRR, halReader, taskId)
                        }
                    }
                }

        /**
         * Builds a session-constraint bundle from the task representation and stores it in the
         * intent under "session_constraint_bundle". The same bundle is also returned to the
         * caller.
         */
        fun populateSessionConstraints(taskRR: ReadableRepresentation, intent: Intent) : Bundle {
            var bundle = intent.extras

            bundle = SessionConstraints.populateSessionConstraints(taskRR)

            intent.putExtra("session_constraint_bundle", bundle)
            return(bundle)
        }

        /*
        ----------------- * Private functions
        */
        private fun queryData(halReader: HalReader, taskId: Int, uriSegment: Array<String>, postData: String?) : QueryData {
            // With an empty segment array no request is made, and the result has a null response.
            var queryData : QueryData = QueryData(null, halReader, taskId)
            var current : ReadableRepresentation? = null
            var post = postData

            uriSegment.forEach eachUri@ { uri ->
                current = when (current) {
                    // This branch also runs again whenever a previous fetch gave a null response.
                    // For ["a", "b"], a null result for "a" means "b" is requested as its own URL
                    // rather than as a rel of "a".
                    null -> {
                        queryData = if(post!=null)
                            QueryData(halReader.postHal(uri, post!!), halReader, taskId)
                        else
                            QueryData(halReader.getHal(uri), halReader, taskId)
                        // eliminate post on follows, just in case.
                        post = null
                        queryData.responseRR
                    }
                    else -> {
                        queryData = QueryData(halReader.getHalFromRelLink(current, uri), halReader, taskId)
                        queryData.responseRR
                    }
                }
            }
            return queryData
        }
    }

    /**
     * The default for lastResponseCode reads the reader's code when QueryData is constructed.
     * Since construction happens after the request returns, it captures that request's status.
     */
    data class QueryData(val responseRR: ReadableRepresentation?, val halReader: HalReader, val taskId: Int, val lastResponseCode: Int = halReader.responseCode)

}
