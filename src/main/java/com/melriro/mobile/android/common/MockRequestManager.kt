/*
 * Stands in for RequestManager by replaying one stored result. Every get, post and delete ignores
 * its URL, headers and body and hands that result to the callback.
 */
package com.melriro.mobile.android.common

import java.net.URL

class MockRequestManager : RequestManager {
  /**
   * Stays null until set, and null is passed to callbacks as it is.
   */
  private var result: Result<ByteArray>? = null

    fun setResult(result: Result<ByteArray>?) {
        this.result = result
    }

    fun setSuccessJson(json: String) {
        val data: ByteArray = json.toByteArray()
        this.result = Result.Success(data)
    }

    /**
     * The callback runs synchronously before this returns, so the returned no-op cancel can never
     * stop it.
     */
    override fun get(url: URL, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        callback.execute(this.result)
        return object : Request {
            override fun cancel() {}
        }
    }

    override fun post(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
        callback.execute(result)
        return object : Request {
            override fun cancel() {}
        }
    }

    override fun delete(url: URL, body: ByteArray, headers: Map<String, String>, callback: ResultCallback<ByteArray>): Request {
  callback.execute(result)
  return object : Request {
      override fun cancel() {}
  }
  }
}
