/*
 * Builds a multipart/form-data body in memory and exposes it through URLComposer's headers and
 * body. Both hold the result of the last generateMultipart call and are empty before one. Each
 * parameter becomes its own part, the parts are concatenated, and a closing boundary is appended.
 */
package com.melriro.mobile.android.portal

import java.util.UUID

/**
 * Composes a `multipart/form-data` body, together with its `Content-Type` and `Content-Length`
 * headers, from a list of parameters via [generateMultipart].
 */
abstract class UrlMultipartComposer() : URLComposer {

    private var generatedBody: ByteArray = ByteArray(0)
    private val generatedHeaders: MutableMap<String, String> = LinkedHashMap()

    override val headers: Map<String, String>
        get() = generatedHeaders

    override val body: ByteArray
        get() = generatedBody

    fun generateMultipart(parameters: List<Parameter>) {
        // A random UUID without dashes gives a 32-hex-character boundary that is unlikely to occur
        // inside part data.
        val boundary = UUID.randomUUID().toString().replace("-", "")

        // appending the content type header
        generatedHeaders["Content-Type"] = "multipart/form-data; boundary=$boundary"

        // Parameters that are neither StringParameter nor FileParameter add an empty part. reduce
        // throws on an empty list, so at least one parameter is needed.
        val bodyBytes = parameters.map { parameter ->
            var data: ByteArray? = null

            when (parameter) {
                is StringParameter -> {
                    val hd = "--$boundary\r\nContent-Disposition: form-data; name=\"${parameter.key}\"\r\n\r\n"
                    data = "$hd${parameter.value}\r\n".toByteArray()
                }
                is FileParameter -> {
                    val hd = "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"${parameter.key}\"; filename=\"${parameter.filename}\"\r\n" +
                        "Content-Type: ${parameter.contentType}\r\n\r\n"
                    val hdBytes = hd.toByteArray()
                    val trailerBytes = "\r\n".toByteArray()

                    // body concatenation
                    data = ByteArray(hdBytes.size + parameter.data.size + trailerBytes.size)
                    // Header bytes, raw file bytes and CRLF are copied back to back, so file data
                    // is never re-encoded as text.
                    System.arraycopy(hdBytes, 0, data, 0, hdBytes.size)
                    System.arraycopy(parameter.data, 0, data, hdBytes.size, parameter.data.size)
                    System.arraycopy(trailerBytes, 0, data, hdBytes.size + parameter.data.size, trailerBytes.size)
                }
            }

            // done
            data ?: byteArrayOf()
        }.reduce { accList, list ->
            val mutableAccList = accList.toMutableList().also {
                it.addAll(accList.size, list.toList())
            }
            mutableAccList.toByteArray()
        }
            .toMutableList()
            .also {
                val trailer = "--${boundary}--"
                it.addAll(it.size, trailer.toByteArray().toList())
            }

        // The length counts every byte, including the final boundary, which has no trailing CRLF.
        generatedHeaders["Content-Length"] = bodyBytes.size.toString()
        generatedBody = bodyBytes.toByteArray()
    }
}
