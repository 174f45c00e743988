/*
 * Sets up shared services at startup: it prepares the storage folders, then registers factory
 * lambdas in Container.common, each keyed by its type's canonical name, or by toString when a
 * class has none.
 */
package com.melriro.mobile.android.common

import android.content.Context
import android.net.ConnectivityManager
import com.norsatia.android.log.DsLogLevel
import com.norsatia.android.log.DsLogManager

@JvmOverloads
fun initialize(
    context: Context,
    directories: Directories,
    deviceIdentifier: () -> DeviceIdentifier = { PersistentComposedDeviceIdentifier(directories) },
    tokenSignerFactory: Factory<TokenSigner>,
    isDiagnosticMode: Boolean = false
) {
    DsLogManager.isDiagnosticMode = isDiagnosticMode
    // mkdirs creates the root and any missing parents first, because mkdir on logs and trips
    // creates only one level and fails when the root is absent.
    directories.root.mkdirs()
    directories.logs.mkdir()
    directories.trips.mkdir()
    Container.common.injections[Context::class.java.canonicalName ?: Context::class.java.toString()] = { _, _ -> context }
    Container.common.injections[ConnectivityManager::class.java.canonicalName ?: ConnectivityManager::class.java.toString()] = { _, _ -> context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // Built once here, so every Logger lookup returns this same instance, and the device
    // identifier is read only once for it.
    val logger = MultiLogger(DsLogLevel.INFO, directories.logs, 7, deviceIdentifier().current)
    Container.common.injections[Logger::class.java.canonicalName ?: Logger::class.java.toString()] = { _, _ -> logger }
    Container.common.injections[Directories::class.java.canonicalName ?: Directories::class.java.toString()] = { _, _ -> directories }
    // Unlike the logger, each lookup calls deviceIdentifier again, and each TokenSigner lookup
    // likewise calls make.
    Container.common.injections[DeviceIdentifier::class.java.canonicalName ?: DeviceIdentifier::class.java.toString()] = { _, _ -> deviceIdentifier() }
    Container.common.injections[TokenSigner::class.java.canonicalName ?: TokenSigner::class.java.toString()] = { _, _ -> tokenSignerFactory.make() }
}
