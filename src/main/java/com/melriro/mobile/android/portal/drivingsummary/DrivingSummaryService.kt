package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

/**
 * A service class to interact with the driving summary and summary aggregate resources.
 *
 * Allows clients to fetch driving summaries and summary aggregates with optional filters and expansions.
 *
 * @constructor Creates an instance of the service with the required details.
 * @param identity The identity used for the service.
 * @param portalDetailsResolver The resolver for portal details.
 * @param requestManager The manager for handling API requests.
 *
 * @description
 * The `DrivingSummaryService` class provides methods to fetch driving summaries and summary aggregates.
 * It supports filtering by date range and expanding driver detection details.
 *
 * @see DrivingSummary
 * @see DrivingSummaryAggregate
 */
class DrivingSummaryService internal constructor(
    identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
): SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Expansions of the driving summary entity.
     * This enum provides the expansions that can be applied to summary queries.
     * Expansions allow clients to request additional details about the summaries.
     */
    enum class Expansion {
        /** Provides additional details about the driver detection. This expansion is optional.*/
        DRIVER_DETECTION
    }

    /**
     * Filters for driving summary queries.
     */
    sealed class Filter {
        /**
         * A filter that specifies a date range for driving summary data.
         *
         * @param startDate The start date of the filter range, in milliseconds since the epoch.
         * @param endDate The end date of the filter range, in milliseconds since the epoch.
         */
        class Date(val startDate: Long, val endDate: Long) : Filter()
    }
    /**
     * Constructor that initializes the service with default instances for the resolver and request manager.
     *
     * @param identity The identity to be used for the service.
     *
     * @throws InjectionException if the instances for [PortalDetailsResolver] and [RequestManager] cannot be resolved.
     */
    internal constructor(identity: Identity): this(identity, resolvePortalDetailsResolver(),
        resolveRequestManager())
    /**
     * These resolvers live in the companion so the secondary constructor can call them before an
     * instance exists.
     */
    companion object {

        // Walks from Container.portal up through its parents, and the first injection under the
        // alias that returns a PortalDetailsResolver wins. A factory that returns another type is
        // skipped, and the search moves on to the parent.
        private fun resolvePortalDetailsResolver(): PortalDetailsResolver {
            val di = Container.portal
            // canonicalName is null for local or anonymous classes, which is why the alias key
            // falls back to toString.
            val alias = PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()
            var current: Container? = di
            while (current != null) {
                // Each factory is invoked with the starting container, not the one it was found
                // in, and with no arguments.
                current.injections[alias]?.invoke(di, listOf())?.let {
                    if (it is PortalDetailsResolver) {
                        return it
                    }
                }
                current = current.parent
            }
            // Reached only when no container in the chain yields a matching instance. The
            // exception escapes from the secondary constructor.
            throw InjectionException.UNDEFINED
        }

        // Same lookup as resolvePortalDetailsResolver, but it matches RequestManager instead.
        private fun resolveRequestManager(): RequestManager {
            val di = Container.portal
            val alias = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
            var current: Container? = di
            while (current != null) {
                current.injections[alias]?.invoke(di, listOf())?.let {
                    if (it is RequestManager) {
                        return it
                    }
                }
                current = current.parent
            }
            throw InjectionException.UNDEFINED
        }
    }
    /**
     * Fetches driving summary data based on the provided filters and expansions.
     *
     * @param filters Optional filters to apply to the fetch operation.
     * @param expansions Optional expansions to include additional details in the fetched data.
     * @param callback The result callback to handle the response.
     * @return A [Request] object representing the ongoing fetch operation.
     *
     * @see DrivingSummary
     */
    @Deprecated(
        message = "This API is deprecated. The new API is accessible through fetchDrivingSummaryAggregate" +
            " and it returns an aggregation of Discount and Driving Summary."
    )
    /**
     * The callback has no default, so Java sees overloads taking the callback alone, filters and
     * callback, or all three. This call passes no version, so the default in getResource applies.
     * fetchDrivingSummaryAggregate requests "v3" with the same composer.
     */
    @JvmOverloads
    fun fetch(filters: Set<Filter> = setOf(),
              expansions: Set<Expansion> = setOf(),
              callback: ResultCallback<DrivingSummary>
    ): Request =
        getResource(urlComposer = DrivingSummaryComposer(filters, expansions),
            serializer = { DrivingSummary(it) },
            callback = callback)

    /**
     * Fetches a driving summary aggregate based on the provided filters and expansions.
     *
     * @param filters A set of filters to apply to the request, such as date ranges.
     * @param expansions A set of expansions to include in the request, such as additional details.
     * @param callback The callback to handle the result of the request.
     * @return A [Request] object representing the ongoing request.
     *
     * @see DrivingSummaryAggregate
     */
    @JvmOverloads
    fun fetchDrivingSummaryAggregate(
        filters: Set<Filter> = setOf(),
        expansions: Set<Expansion> = setOf(),
        callback: ResultCallback<DrivingSummaryAggregate>
    ): Request =
        getResource(
            urlComposer=DrivingSummaryComposer(filters, expansions),
            serializer={DrivingSummaryAggregate(it)},
            callback=callback,
            version="v3"
        )
}
