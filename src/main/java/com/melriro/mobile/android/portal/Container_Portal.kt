/*
 * Builds the portal dependency container, a child of the common container, whose injections map
 * type names to factories for the user ID store, the user identifier and the portal details
 * resolver. Each factory takes the requesting container and pulls its own dependencies through the
 * same lookup, so resolving PortalDetailsResolver in turn resolves UserIdentifier, which resolves
 * RequestManager and UserIDStore.
 */
package com.melriro.mobile.android.portal

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.TokenResolver
import com.melriro.mobile.android.common.common

// Each dependency is resolved by walking up the container hierarchy until an injection yields the wanted type.
private val _portal: Container = Container(Container.common).apply {
	// Keys use the canonical class name, falling back to toString for classes that have none, such
	// as local or anonymous classes. This factory hands back the shared store instance rather than
	// building a new one.
	injections[UserIDStore::class.java.canonicalName ?: UserIDStore::class.java.toString()] = { _, _ ->
		TimeMonitoringUserIDStore.shared
	}
	// Each resolution of UserIdentifier constructs a new CachedUserIdentifier; these share the
	// store above unless a descendant container registers its own UserIDStore.
	injections[UserIdentifier::class.java.canonicalName ?: UserIdentifier::class.java.toString()] = { container, _ ->
		val requestManager = run {
			val key = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
			var current: Container? = container
			var result: RequestManager? = null
			while (current != null && result == null) {
				// Factories are invoked with the original container, not the one being scanned, so
				// their own nested lookups start again from the bottom of the hierarchy. An
				// injection whose value is not the wanted type yields null here, and the search
				// moves on to the parent.
				result = current.injections[key]?.invoke(container, emptyList()) as? RequestManager
				current = current.parent
			}
			// Reaching the root without a match fails the whole resolution with UNDEFINED.
			result ?: throw InjectionException.UNDEFINED
		}
		val store = run {
			val key = UserIDStore::class.java.canonicalName ?: UserIDStore::class.java.toString()
			var current: Container? = container
			var result: UserIDStore? = null
			while (current != null && result == null) {
				result = current.injections[key]?.invoke(container, emptyList()) as? UserIDStore
				current = current.parent
			}
			result ?: throw InjectionException.UNDEFINED
		}
		CachedUserIdentifier(requestManager, store)
	}
	// Gathers five dependencies in order before building the resolver; if any one is missing, the
	// exception stops the build before TokenOffsettingPortalDetailsResolver is constructed.
	injections[PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()] =
		{ container, _ ->
			val tokenResolver = run {
				val key = TokenResolver::class.java.canonicalName ?: TokenResolver::class.java.toString()
				var current: Container? = container
				var result: TokenResolver? = null
				while (current != null && result == null) {
					result = current.injections[key]?.invoke(container, emptyList()) as? TokenResolver
					current = current.parent
				}
				result ?: throw InjectionException.UNDEFINED
			}
			val endpointResolver = run {
				val key = EndpointResolver::class.java.canonicalName ?: EndpointResolver::class.java.toString()
				var current: Container? = container
				var result: EndpointResolver? = null
				while (current != null && result == null) {
					result = current.injections[key]?.invoke(container, emptyList()) as? EndpointResolver
					current = current.parent
				}
				result ?: throw InjectionException.UNDEFINED
			}
			val connectivityManager = run {
				val key = ConnectivityManager::class.java.canonicalName ?: ConnectivityManager::class.java.toString()
				var current: Container? = container
				var result: ConnectivityManager? = null
				while (current != null && result == null) {
					result = current.injections[key]?.invoke(container, emptyList()) as? ConnectivityManager
					current = current.parent
				}
				result ?: throw InjectionException.UNDEFINED
			}
			val userIdentifier = run {
				val key = UserIdentifier::class.java.canonicalName ?: UserIdentifier::class.java.toString()
				var current: Container? = container
				var result: UserIdentifier? = null
				while (current != null && result == null) {
					result = current.injections[key]?.invoke(container, emptyList()) as? UserIdentifier
					current = current.parent
				}
				result ?: throw InjectionException.UNDEFINED
			}
			val timeOffsetStore = run {
				val key = TimeOffsetStore::class.java.canonicalName ?: TimeOffsetStore::class.java.toString()
				var current: Container? = container
				var result: TimeOffsetStore? = null
				while (current != null && result == null) {
					result = current.injections[key]?.invoke(container, emptyList()) as? TimeOffsetStore
					current = current.parent
				}
				result ?: throw InjectionException.UNDEFINED
			}
			TokenOffsettingPortalDetailsResolver(
				tokenResolver,
				endpointResolver,
				connectivityManager,
				userIdentifier,
				timeOffsetStore
			)
		}
}

/**
 * The container is created once, when the file's top-level values initialise, so every caller of
 * Container.portal sees the same instance and the same injections map.
 */
val Container.Companion.portal get() = _portal
