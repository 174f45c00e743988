/*
 * Resolves a Logger once, when this property is first initialised, so initialize must have
 * registered one beforehand or reading log throws InjectionException.UNDEFINED.
 */
package com.melriro.mobile.android.common

// Walks up the container hierarchy until one of them provides a logger.
val log: Logger = Container.common.let { common ->
    val key = Logger::class.java.canonicalName ?: Logger::class.java.toString()
    // Each factory receives common rather than its own container, and results that are not a
    // Logger are skipped.
    generateSequence(common) { it.parent }
        .firstNotNullOfOrNull { it.injections[key]?.invoke(common, emptyList<Any?>()) as? Logger }
        ?: throw InjectionException.UNDEFINED
}
