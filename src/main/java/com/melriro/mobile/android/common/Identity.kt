/*
 * Holds an API key and an external reference ID that are compared by value. The deprecated
 * getBaseURL looks up dependencies in the container and starts portal URL resolution, which
 * reports its URL through the callback, not through the fixed returned string.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import java.net.URL

class Identity (
    val apiKey: String,
    val externalReferenceID: String
) {

    @Deprecated("Use EndpointResolver.resolvePortalURL() directly")
    @Throws(InjectionException::class)
    fun getBaseURL(callback: ResultCallback<URL>): String {
        val resolver = resolveFromCommon<EndpointResolver>()
        val connectionManager = resolveFromCommon<ConnectivityManager>()
        resolver.resolvePortalURL(connectionManager, apiKey, callback)
        return "Server Unknown"
    }

    // Walks the common container and its parents until an injection of type T is found.
    private inline fun <reified T> resolveFromCommon(): T {
        val common = Container.common
        // Classes without a canonical name, such as anonymous ones, fall back to toString.
        val key = T::class.java.canonicalName ?: T::class.java.toString()
        var container: Container? = common
        while (container != null) {
            // Each factory gets the common container and no arguments; a null or non-T result
            // moves the search to the parent.
            val resolved = container.injections[key]?.invoke(common, emptyList()) as? T
            if (resolved != null) return resolved
            container = container.parent
        }
        throw InjectionException.UNDEFINED
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Identity

        if (apiKey != other.apiKey) return false
        if (externalReferenceID != other.externalReferenceID) return false

        return true
    }

    override fun hashCode(): Int {
        // Joins both fields, so identities that are equal also share a hash.
        return "$apiKey , $externalReferenceID".hashCode()
    }
}
