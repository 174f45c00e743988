/*
 * Lazily finds the shared Logger on first use by asking the portal container and then each parent
 * in turn; if none supplies one, first use throws.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Logger

val log: Logger by lazy {
    val portal = Container.portal
    val args = arrayOf<Any>()
    val key = Logger::class.java.canonicalName ?: Logger::class.java.toString()

    // Walk up the container chain until one of them provides a Logger
    var container: Container? = portal
    while (container != null) {
        // Factories are keyed by Logger's class name and always get the portal, not the current
        // container, plus an empty argument list.
        val logger = container.injections[key]?.invoke(portal, args.asList()) as? Logger
        if (logger != null) {
            return@lazy logger
        }
        container = container.parent
    }
    throw InjectionException.UNDEFINED
}
