/*
 * Declares signing an unsigned token, with the signed string delivered to a callback.
 */
package com.melriro.mobile.android.common

interface TokenSigner {

    fun sign(unsignedToken: String, callback: ResultCallback<String>)

}
