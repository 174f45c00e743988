/*
 * Builds the root container that Container.common exposes and registers its default services in
 * it.
 */
package com.melriro.mobile.android.common

import android.content.Context

val Container.Companion.common: Container get() = _common

/**
 * The root container, built once when this file is first loaded. initialize adds the app's own
 * entries to it; the defaults below look their dependencies up at lookup time.
 */
private val _common: Container = createCommon()

/**
 * Lazy and file-level: built on the first lookup, then the same instance is returned for every
 * later lookup.
 */
private val requestManager: RequestManager by lazy { HTTPConnectionRequestManager() }
private val endpointResolver: EndpointResolver by lazy { AWSEndpointResolver(DNSJavaSRVLookup(), MemoryURLStore.shared) }

private fun createCommon(): Container {
    val container = Container()
    container.register<RequestManager> { _, _ -> requestManager }
    container.register<EndpointResolver> { _, _ -> endpointResolver }
    // Each lookup builds a new resolver around the TokenSigner found through the container passed
    // in as c, and all of them share MemoryTokenStore.shared.
    container.register<TokenResolver> { c, _ ->
        CachingTokenResolver(c.inject<TokenSigner>(), MemoryTokenStore.shared, JWTGenerator())
    }
    container.register<TimeOffsetStore> { _, _ -> TimeMonitoringOffsetStore.shared }
    // Each store takes its own monitor: one monitor keeps a single callback and receiver.
    container.register<TimeMonitor> { c, _ -> BroadcastTimeMonitor(c.inject<Context>()) }
    return container
}
