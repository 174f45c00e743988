/*
 * Resolves the Logger on first access by walking the gateway container and its parents, skipping
 * any result that is not a Logger. If none is found the initialiser throws, nothing is cached, and
 * the next access tries again.
 */
package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Logger

/**
 * Logger service used by main service to record messages.
 */
internal val log: Logger by lazy {
    val gateway = Container.gateway
    val name = Logger::class.java.canonicalName ?: Logger::class.java.toString()
    var container: Container? = gateway
    while (container != null) {
        val logger = container.injections[name]?.invoke(gateway, emptyList()) as? Logger
        if (logger != null) {
            return@lazy logger
        }
        container = container.parent
    }
    throw InjectionException.UNDEFINED
}
