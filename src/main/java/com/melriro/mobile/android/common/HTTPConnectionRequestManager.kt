/*
 * Runs GET, POST and DELETE requests over HttpURLConnection on a background coroutine and delivers
 * each outcome to a ResultCallback as a Result. The three public verbs all go through request.
 * request launches a coroutine on the shared scope, limits the blocking streamRequest call with
 * JOB_TIMEOUT, and turns exceptions into failures. streamRequest opens the connection, sends any
 * body, rejects error status codes and reads the response through readStream. The caller gets an
 * EmptyRequest back at once, before the network work finishes.
 */
package com.melriro.mobile.android.common

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class HTTPConnectionRequestManager: RequestManager {
    // Requests run on the IO dispatcher; callbacks are switched back to the main dispatcher.
    private val coroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )
    /**
     * In milliseconds: it is the coroutine time limit in request, and converted to Int it is also
     * each connection's connect and read timeout.
     */
    private val JOB_TIMEOUT = 30000L;

    override fun get(url: URL, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        return request(Method.GET, url, null, headers, callback)
    }

    override fun post(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        return request(Method.POST, url, body, headers, callback)
    }

    override fun delete(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        return request(Method.DELETE, url, body, headers, callback)
    }

    enum class Method {
        GET, POST, DELETE
    }

    /**
     * Bundles one call's arguments so that streamRequest takes them as a single value; body is
     * null for GET.
     */
    inner class RequestDetails(val method: Method, val url: URL, val headers:Map<String, String>, val body: ByteArray?)

    private fun request(method: Method, url: URL, body: ByteArray?, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        coroutineScope.launch {
            // Yields null if the block runs past JOB_TIMEOUT; the check below turns that null into
            // a TIMED_OUT failure.
            val onCompletion = withTimeoutOrNull(JOB_TIMEOUT) {
                val details = RequestDetails(method, url, headers, body)
                val result = try {
                    Result.Success(streamRequest(details))
                } catch (e: SocketTimeoutException) {
                    // A timeout without a message counts as a timed-out request, otherwise the server is taken as unreachable.
                    if (e.message == null) {
                        Result.Failure(NetworkException.TIMED_OUT)
                    }
                    else {
                        Result.Failure(NetworkException.SERVER_NOT_FOUND)
                    }
                } catch (e: Exception) {
                    Result.Failure(e)
                }
                withContext(Dispatchers.Main) {
                    callback.execute(result)
                }
            }
            if (onCompletion == null) {
                withContext(Dispatchers.Main) {
                    callback.execute(Result.Failure(NetworkException.TIMED_OUT))
                }
            }
        }
        return EmptyRequest()
    }

    fun streamRequest(details: RequestDetails): ByteArray {
        val url = details.url
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.readTimeout = JOB_TIMEOUT.toInt()
        urlConnection.connectTimeout = JOB_TIMEOUT.toInt()
        urlConnection.requestMethod = details.method.toString()
        details.headers.keys.forEach { key -> urlConnection.setRequestProperty(key, details.headers[key]) }
        urlConnection.doInput = true
        // Output is enabled only when a body will be written.
        if (details.body != null) urlConnection.doOutput = true
        urlConnection.connect()
        try {
            if (details.body != null) {
                val out = urlConnection.outputStream
                out.write(details.body)
                out.close()
            }
            val responseCode = urlConnection.responseCode
            // Any code of 400 or more becomes INVALID_STATUS_CODE, with the server's Date header
            // attached when present; getHeaderFieldDate returns the -1 default when that header is
            // missing or unparsable.
            if (responseCode >= 400) {
                val date = urlConnection.getHeaderFieldDate("Date", -1)
                val dateObject = if (date != -1L) Date(date) else null;
                throw NetworkException.INVALID_STATUS_CODE(responseCode, dateObject)
            }
            // use closes the stream after reading it; a null stream yields an empty array.
            return urlConnection.inputStream?.use { inputStream -> readStream(inputStream) } ?: byteArrayOf()
        } finally {
            // Runs whether the exchange returns or throws.
            urlConnection.disconnect()
        }
    }

    private fun readStream(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        out.use { outputStream ->
            val bufferSize = 1028
            val buffer = ByteArray(bufferSize)
            // Copies chunks until read returns -1 at end of stream; for example, 2500 bytes could
            // arrive as reads of 1028, 1028 and 444.
            var len = stream.read(buffer, 0, bufferSize)
            while (len != -1) {
                outputStream.write(buffer, 0, len)
                len = stream.read(buffer, 0, bufferSize)
            }
            return out.toByteArray()
        }
    }
}
