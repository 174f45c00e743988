package com.melriro.mobile.android.portal.leaderboard

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal
import com.melriro.mobile.android.portal.user.User

import java.util.Date

import kotlin.jvm.JvmOverloads

/**
 * LeaderboardService fetches data for leaderboards.
 *
 * To fetch a leaderboard:
 * ```
 * LeaderboardService(identity).fetch(DateComponents(Date())) {
 *     result: Result<Leaderboard> ->
 *     // Your logic...
 * }
 *```
 *
 * If you want to opt in for leaderboards for users:
 * ```
 * LeaderboardService(identity).optIn() {
 *     result: Result<Unit> ->
 *     // Your logic...
 * }
 *```
 *
 * If you want to opt out for leaderboards for users:
 * ```
 * LeaderboardService(identity).optOut() {
 *     result: Result<Unit> ->
 *     // Your logic...
 * }
 *```
 */
class LeaderboardService(
	identity: Identity,
	portalDetailsResolver: PortalDetailsResolver,
	requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {

	/**
	 * Create a service whose dependencies are resolved from the portal container.
	 */
	@Throws(InjectionException::class)
	constructor(identity: Identity) : this(identity, resolvePortalDetailsResolver(), resolveRequestManager())

	/**
	 * Fetches a leaderboard for the given component of day (default the actual date).
	 *
	 * @param dateComponents The date which represents the number of the leaderboard.
	 * @param filters The filters to apply on the leaderboard.
	 * @param callback The callback which is executed after the request is completed.
	 */
	@JvmOverloads
	fun fetch(
		dateComponents: DateComponents = DateComponents(Date()),
		filters: Set<Filter> = emptySet(),
		callback: ResultCallback<Leaderboard>
	): Request {
		// The default date is evaluated at each call, so it is the device's current date. Empty
		// filters send only userId and localDate.
		val composer = LeaderboardResourceComposer(dateComponents, filters)
		return this.getResource(
			composer,
			{ Leaderboard(it) },
			callback
		)
	}

	/**
	 * Executes a leaderboard action to opt in a leaderboard.
	 */
	fun optIn(callback: ResultCallback<Unit>): Request {
		val composer = LeaderboardActionComposer(LeaderboardActionComposer.Action.OPT_IN)
		// The response body is ignored; the parser returns Unit, and only success or failure
		// reaches the callback.
		return this@LeaderboardService.post(
			composer,
			{ },
			callback
		)
	}

	/**
	 * Executes a leaderboard action to opt out a leaderboard.
	 */
	fun optOut(callback: ResultCallback<Unit>): Request {
		val composer = LeaderboardActionComposer(LeaderboardActionComposer.Action.OPT_OUT)
		return this@LeaderboardService.post(
			composer,
			{ },
			callback
		)
	}

	/**
	 * Leaderboard filters.
	 */
	sealed class Filter {

		// The gender for the filter.
		data class Gender(val gender: User.Gender) : Filter()

		// The age range for the filter.
		data class Age(val range: IntRange) : Filter()

		// The postal code for the filter.
		data class PostalCode(val postalCode: String) : Filter()

	}

}

/**
 * Resolve the portal details resolver injected in the portal container or one of its parents.
 *
 * @return the portal details resolver.
 */
@Suppress("UNCHECKED_CAST")
private fun resolvePortalDetailsResolver(): PortalDetailsResolver {
	// A factory found in a parent is still invoked with the portal container, so it resolves its
	// own dependencies from the portal scope.
	val portal = Container.portal
	// The key is the canonical class name, with toString as a fallback for classes that have none.
	// It must match the key the injection was registered under.
	val name = PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()
	var container: Container? = portal
	while (container != null) {
		// A registered value that is not a two-argument function throws ClassCastException here.
		val injection = container.injections[name] as ((Container, List<Any?>) -> Any?)?
		val resolver = injection?.invoke(portal, emptyList()) as? PortalDetailsResolver
		// A factory that returns null or another type does not end the search; the parent
		// container is tried next.
		if (resolver != null) {
			return resolver
		}
		container = container.parent
	}
	// No container in the chain supplied one; the secondary constructor declares this exception.
	throw InjectionException.UNDEFINED
}

/**
 * Resolve the request manager injected in the portal container or one of its parents.
 *
 * @return the request manager.
 */
@Suppress("UNCHECKED_CAST")
private fun resolveRequestManager(): RequestManager {
	// This is the same lookup as for the portal details resolver, keyed by RequestManager.
	val portal = Container.portal
	val name = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
	var container: Container? = portal
	while (container != null) {
		val injection = container.injections[name] as ((Container, List<Any?>) -> Any?)?
		val manager = injection?.invoke(portal, emptyList()) as? RequestManager
		if (manager != null) {
			return manager
		}
		container = container.parent
	}
	throw InjectionException.UNDEFINED
}
