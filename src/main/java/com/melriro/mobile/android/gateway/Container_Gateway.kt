/*
 * Defines the gateway dependency container as a child of the common container and a lookup that
 * walks a container and its parents. Under the GatewayDetailsResolver name, the container holds a
 * factory that builds a TokenOffsettingGatewayDetailsResolver from five dependencies resolved
 * through that lookup. The container is built once, when this file's top-level values are
 * initialised, and is reached through Container.gateway.
 */
package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.common
import com.melriro.mobile.android.gateway.gatewaydetails.GatewayDetailsResolver
import com.melriro.mobile.android.common.TokenResolver
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.gateway.gatewaydetails.TokenOffsettingGatewayDetailsResolver
import android.net.ConnectivityManager

internal val Container.Companion.gateway: Container get() = _gateway
private val _gateway: Container = createGateway()

private fun createGateway(): Container {
    val container = Container(Container.common)
    val name = GatewayDetailsResolver::class.java.canonicalName ?: GatewayDetailsResolver::class.java.toString()
    // findOrThrow invokes this factory on every lookup, so each lookup of GatewayDetailsResolver
    // builds a new resolver, with c being the container the lookup started from.
    container.injections[name] = { c, _ ->
        TokenOffsettingGatewayDetailsResolver(
                c.findOrThrow(TokenResolver::class.java),
                c.findOrThrow(EndpointResolver::class.java),
                c.findOrThrow(ConnectivityManager::class.java),
                c.findOrThrow(DeviceIdentifier::class.java),
                c.findOrThrow(TimeOffsetStore::class.java))
    }
    return container
}

/**
 * Looks up an injection of the given type in this container and its parents.
 */
internal fun <T> Container.findOrThrow(clazz: Class<T>): T {
    val name = clazz.canonicalName ?: clazz.toString()
    var container: Container? = this
    while (container != null) {
        // Factories receive the starting container rather than the one holding them, so their own
        // lookups search from the child again. A value of the wrong type is skipped and the search
        // moves on to the parent.
        val value = container.injections[name]?.invoke(this, emptyList())
        if (clazz.isInstance(value)) {
            return clazz.cast(value)
        }
        container = container.parent
    }
    throw InjectionException.UNDEFINED
}
