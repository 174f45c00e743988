/*
 * Defines get, post and delete calls on a URL that deliver response bytes to a callback and return
 * a Request. Because get is an operator, manager[url, headers, callback] also works.
 */
package com.melriro.mobile.android.common

import java.net.URL

interface RequestManager {
    operator fun get(url: URL, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request
    fun post(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request
    fun delete(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request
}
