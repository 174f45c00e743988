package com.melriro.mobile.android.portal

import com.norsatia.android.log.DsLogManager
import com.norsatia.android.log.Log
import com.google.gson.GsonBuilder
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.toList
import com.melriro.mobile.android.common.toMap
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Abstract class used to make service calls.
 *
 * @param identity The authentication identity used for this service
 * @param portalDetailsResolver Instance that will resolve an [Identity] into a [PortalDetails] needed to make service calls
 * @param requestManager Instance used to make GET/POST/DELETE calls. See [RequestManager]
 */
abstract class SerializableService internal constructor(
    private val identity: Identity,
    private val portalDetailsResolver: PortalDetailsResolver,
    private val requestManager: RequestManager
) {

    companion object {
        fun enableTrace(isEnabled: Boolean) {
            // Stored in the companion, so this switches tracing for every service instance at
            // once.
            isDebug = isEnabled
        }

        private var isDebug = false
        private val LOG_TAG = SerializableService::class.simpleName
    }

    /**
     * The HTTP method used for network calls
     */
    enum class Method {
        /**
         * Used to send GET requests
         */
        GET,

        /**
         * Used to send POST requests
         */
        POST,

        /**
         * Used to send DELETE requests
         */
        DELETE
    }

    /**
     * Performs a `GET` request and returns a value of the parsed object type [T]
     *
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [T]
     * @param version (optional) The API version to use
     *
     * @return An [Request] object
     */
    internal fun <T> getResource(
        urlComposer: URLComposer,
        serializer: (Map<String, Any>) -> T,
        callback: ResultCallback<T>,
        version: String? = null
    ) = requestValue(Method.GET, urlComposer, serializer, callback, version)

    /**
     * Performs a `GET` request and returns a list of values of the parsed object type [T]
     *
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [List]<[T]>
     *
     * @return An [Request] object
     */
    internal fun <T> getCollection(
        urlComposer: URLComposer,
        serializer: (Map<String, Any>) -> T,
        callback: ResultCallback<List<T>>
    ) = requestCollection(Method.GET, urlComposer, serializer, callback)

    /**
     * Performs a `POST` request and returns a parsed object of type [T]
     *
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [T]
     *
     * @return An [Request] object
     */
    internal fun <T> post(
        urlComposer: URLComposer,
        serializer: (Map<String, Any>) -> T,
        callback: ResultCallback<T>
    ) = requestValue(Method.POST, urlComposer, serializer, callback)

    /**
     * Performs a `POST` request and returns a list of values of the parsed object type [T]
     *
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [List]<[T]>
     *
     * @return An [Request] object
     */
    internal fun <T> postCollection(
        urlComposer: URLComposer,
        serializer: (Map<String, Any>) -> T,
        callback: ResultCallback<List<T>>
    ) = requestCollection(Method.POST, urlComposer, serializer, callback)

    /**
     * Performs a `DELETE` request and returns the [Request] object
     *
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [T]
     *
     * @return An [Request] object
     */
    internal fun <T> delete(
        urlComposer: URLComposer,
        serializer: ((Map<String, Any>) -> T)?,
        callback: ResultCallback<T>
    ) = doRequest(
        Method.DELETE,
        urlComposer,
        serializer,
        callback
    ) { data, _, _ ->
        if (serializer != null) {
            // A non-empty body here must be a JSON object, else the call fails. Unlike
            // requestValue, there is no wrapping under "value".
            @Suppress("UNCHECKED_CAST")
            val dict = try {
                if (data.isNotEmpty()) JSONObject(String(data)).toMap() as Map<String, Any> else emptyMap()
            } catch (_: JSONException) {
                callback.execute(Result.Failure(NetworkException.INVALID_RESPONSE_DATA))
                return@doRequest
            }
            callback.execute(Result.Success(serializer(dict)))
        } else {
            // With no serializer, success always carries null, whatever the response body holds.
            callback.execute(Result.Success(null))
        }
    }

    /**
     * Internal function used to make a `GET` or `POST` request
     *
     * @param method The HTTP method used in the request
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [T]
     * @param version (optional) The API version to use
     *
     * @return An [Request] object
     */
        internal fun <T> requestValue(
            method: Method,
            urlComposer: URLComposer,
            serializer: (Map<String, Any>) -> T,
            callback: ResultCallback<T>,
            version: String? = null
        ) = doRequest(
            method,
            urlComposer,
            serializer,
            callback,
            version
        ) { data, _, _ ->
            val dict = 
                if (data.isEmpty()) emptyMap()
                else
                    @Suppress("RestrictedApi")
                    try {
                        @Suppress("UNCHECKED_CAST")
                        JSONObject(String(data)).toMap() as Map<String, Any>
                    }
                    catch (_: JSONException) {
                        // A body that is not a JSON object is wrapped under the key "value", so
                        // the body ok reaches the serializer as mapOf("value" to "ok").
                        mapOf("value" to String(data))
                    }
            callback.execute(Result.Success(serializer(dict)))
        }

    /**
     * Internal method that makes a `GET` or `POST` request expecting a list of values of type [T]
     *
     * @param method The HTTP method used in the request
     * @param urlComposer The [URLComposer] used to calculate the complete URL
     * @param serializer The function that will parse the JSON object type [T]
     * @param callback The [ResultCallback] of type [List]<[T]>
     *
     * @return An [Request] object
     */
    internal fun <T> requestCollection(
        method: Method,
        urlComposer: URLComposer,
        serializer: (Map<String, Any>) -> T,
        callback: ResultCallback<List<T>>
    ) = doRequest(
        method,
        urlComposer,
        serializer,
        callback
    ) { data, _, _ ->
        // A body that is not a JSON array fails the call.
        val dict = try {
            if (data.isNotEmpty()) JSONArray(String(data)).toList() else emptyList()
        } catch (_: JSONException) {
            callback.execute(Result.Failure(NetworkException.INVALID_RESPONSE_DATA))
            return@doRequest
        }
        // Each array element is cast to a map, so an element that is not a JSON object fails here
        // at runtime.
        @Suppress("UNCHECKED_CAST")
        callback.execute(Result.Success(dict.map { serializer(it as Map<String, Any>) }))
    }

    /**
     * Turns the raw response bytes into the caller's result type. One implementation exists for
     * each response shape.
     */
    private fun interface ServiceRequest<T, R> {
        fun processResult(data: ByteArray, serializer: ((Map<String, Any>) -> T)?, result: ResultCallback<R>)
    }

    private fun <T, R> doRequest(
        method: Method,
        urlComposer: URLComposer,
        serializer: ((Map<String, Any>) -> T)?,
        callback: ResultCallback<R>,
        version: String? = null,
        processResult: ServiceRequest<T, R>
    ): Request {
        val result = NestedRequest()
        // childRequest holds the resolve request until the portal is resolved, then the network
        // request for this call.
        result.childRequest = portalDetailsResolver.resolve(identity, { portalDetailsResult ->
            if (result.cancelled) {
                // Once cancelled, the caller's callback is never invoked, not even with a failure.
                return@resolve
            }

            val portalDetails = portalDetailsResult.value
            if (portalDetails == null) {
                // The resolver's own error is passed on when it gave one; a null value without an
                // error becomes UNKNOWN.
                callback.execute(Result.Failure(portalDetailsResult.throwable ?: NetworkException.UNKNOWN))
                return@resolve
            }

            val endPointUrl = urlComposer.convert(portalDetails)
            if (endPointUrl == null) {
                // A URL that cannot be built fails the call before any network request is made.
                callback.execute(Result.Failure(NetworkException.MALFORMED_REQUEST))
                return@resolve
            }

            // Copied so the portal's headers stay untouched. Composer headers are added last and
            // replace portal headers with the same name.
            val headers = portalDetails.headers.toMutableMap()
            urlComposer.headers?.let { headers.putAll(it) }

            // Checked on every request, so enableTrace or diagnostic mode takes effect for calls
            // made after the switch.
            if (isDebug || DsLogManager.isDiagnosticMode) {
                Log.d(LOG_TAG, "Request URL: $endPointUrl")

                urlComposer.body?.let {
                    Log.d(LOG_TAG, "Request body: ${String(it)}")
                }

                val gsonBuilder = GsonBuilder()
                gsonBuilder.setPrettyPrinting()

                val gson = gsonBuilder.create()
                // Only header names are logged; values may carry credentials
                val headerString = gson.toJson(headers.keys)
                Log.d(LOG_TAG, "Request headers: $headerString")
            }

            result.childRequest = getResult(method, endPointUrl, headers, urlComposer.body, { res ->
                if (isDebug || DsLogManager.isDiagnosticMode) {
                    // Logged before the cancel check, so responses to cancelled calls still show
                    // in the trace.
                    Log.d(LOG_TAG, "Result: $res")
                }

                if (result.cancelled) {
                    return@getResult
                }

                val data = res.value
                if (data == null) {
                    // A missing payload with no error attached is reported as MALFORMED_REQUEST.
                    callback.execute(Result.Failure(res.throwable ?: NetworkException.MALFORMED_REQUEST))
                    return@getResult
                }

                // Reached only with non-null data on a call that has not been cancelled.
                processResult.processResult(data, serializer, callback)
            })
        }, version)

        // Returned before any result arrives; all outcomes are delivered through the callback.
        return result
    }

    /**
     * Network call (GET/POST/DELETE)
     *
     * @param method The HTTP method used in the request
     * @param url The URL used in the request
     * @param headers The HTTP headers used in the request
     * @param body (optional) The HTTP body used in the request
     * @param callback The [ResultCallback] of type [ByteArray]
     *
     * @return An [Request] object
     */
    fun getResult(method: Method, url: URL, headers: Map<String, String>, body: ByteArray?, callback: ResultCallback<ByteArray>): Request {
        return when (method) {
            Method.GET -> requestManager.get(url, headers, callback)
            // POST and DELETE always send a body, using an empty one when the composer has none.
            // GET never sends one.
            Method.POST -> requestManager.post(url, body ?: ByteArray(0), headers, callback)
            Method.DELETE -> requestManager.delete(url, body ?: ByteArray(0), headers, callback)
        }
    }
}
