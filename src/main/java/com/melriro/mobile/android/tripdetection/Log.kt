/*
 * Finds the logger by the Logger class's canonical name and takes the first registration whose
 * product is a Logger. That registration's factory is called with the trip-detection container,
 * even when it sits in a parent. @file:JvmName gives Java callers the class name LogKt.
 */
@file:JvmName("LogKt")

package com.melriro.mobile.android.tripdetection

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Logger

/**
 * Created on first access; every user in the package shares this one logger. It is resolved
 * through Container.tripDetection and its parents; with no Logger registered, logs are dropped.
 */
val log: Logger by lazy {
    val tripDetection = Container.tripDetection
    val name = Logger::class.java.canonicalName ?: Logger::class.java.toString()
    generateSequence(tripDetection) { it.parent }
        .firstNotNullOfOrNull { it.injections[name]?.invoke(tripDetection, emptyList()) as? Logger }
        ?: NoOpLogs.getInstance()
}
