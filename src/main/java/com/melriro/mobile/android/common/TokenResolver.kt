/*
 * Declares asynchronous token lookup for an Identity, returning a Request.
 */
package com.melriro.mobile.android.common

interface TokenResolver {

    fun resolve(identity: Identity, offset: Long?, callback: ResultCallback<String>): Request

}
