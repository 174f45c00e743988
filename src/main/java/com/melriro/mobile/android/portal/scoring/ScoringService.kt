package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal
import java.util.Calendar

/**
 * Interacts with the scoring service.
 */
class ScoringService : SerializableService {

    /**
     * Instantiates an instance of [ScoringService] with an [Identity] to authenticate with the scoring service.
     *
     * [com.melriro.mobile.android.common.InjectionException] is thrown if the resources this depends on are not properly defined in the container.
     *
     * @param identity
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : super(identity, findPortalDetailsResolver(), findRequestManager())

    /**
     * Takes its collaborators directly and skips the container lookup, so it cannot throw
     * InjectionException.
     */
    constructor(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) : super(identity, portalDetailsResolver, requestManager)


    /**
     * Fetches scoring average data for the user for a time interval.
     *
     * @param startDate
     * @param endDate
     * @param callback
     * @return the [Request]
     *
     * @see fetchTodaysAverageScores
     * @see fetchLast7DaysAverageScores
     * @see fetchLast30DaysAverageScores
     * @see fetchLast90DaysAverageScores
     * @see fetchLast365DaysAverageScores
     * @see fetchLastNDaysAverageScores
     *
     */
    fun fetchAverage(startDate: Long, endDate: Long, callback: ResultCallback<ScoringAverage>): Request =
        getResource(
            urlComposer=ScoringAverageComposer(ScoringAverageComposer.dateRangeQuery(startDate, endDate, ScoringAverageComposer.ReportingType.CUSTOM)),
            serializer={ it -> ScoringAverage(it) },
            callback=callback
        )

    /**
     * @see fetchAverage
     */
    fun fetchTodaysAverageScores(callback: ResultCallback<ScoringAverage>): Request =
        fetchLastNDaysAverageScores(0, callback)

    /**
     * @see fetchAverage
     */
    fun fetchLast7DaysAverageScores(callback: ResultCallback<ScoringAverage>): Request =
        fetchLastNDaysAverageScores(7, callback)

    /**
     * @see fetchAverage
     */
    fun fetchLast30DaysAverageScores(callback: ResultCallback<ScoringAverage>): Request =
        fetchLastNDaysAverageScores(30, callback)

    /**
     * @see fetchAverage
     */
    fun fetchLast90DaysAverageScores(callback: ResultCallback<ScoringAverage>): Request =
        fetchLastNDaysAverageScores(90, callback)

    /**
     * @see fetchAverage
     */
    fun fetchLast365DaysAverageScores(callback: ResultCallback<ScoringAverage>): Request =
        fetchLastNDaysAverageScores(365, callback)

    /**
     * @see fetchAverage
     */
    fun fetchLastNDaysAverageScores(days: Long, callback: ResultCallback<ScoringAverage>): Request {
        // Both bounds come from this single reading, so the window ends exactly where it starts
        // counting back.
        val today = Calendar.getInstance()
        // days is a Long, so the product never overflows Int; 7 days gives 604,800,000 ms. The
        // window rolls from the current instant rather than from midnight, and 0 makes start equal
        // end.
        return this.fetchAverage(today.timeInMillis - days * 24 * 60 * 60 * 1000, today.timeInMillis, callback)
    }

    /**
     * Fetches scoring daily data for the user.
     * @see fetchAverage
     */
    fun fetchDaily(startDate: Long, endDate: Long, callback: ResultCallback<ScoringAggregate>): Request =
        getResource(
            urlComposer=ScoringUserComposer(startDate, endDate),
            serializer={ it -> ScoringAggregate(it) },
            callback=callback
        )

    /**
     * @see fetchDaily
     */
    fun fetchTodaysDailyScores(callback: ResultCallback<ScoringAggregate>): Request =
        this.fetchLastNDaysDailyScores(0, callback)

    /**
     * @see fetchDaily
     */
    fun fetchLast7DaysDailyScores(callback: ResultCallback<ScoringAggregate>): Request =
        this.fetchLastNDaysDailyScores(7, callback)

    /**
     * @see fetchDaily
     */
    fun fetchLast30DaysDailyScores(callback: ResultCallback<ScoringAggregate>): Request =
        this.fetchLastNDaysDailyScores(30, callback)

    /**
     * @see fetchDaily
     */
    fun fetchLast90DaysDailyScores(callback: ResultCallback<ScoringAggregate>): Request =
        this.fetchLastNDaysDailyScores(90, callback)

    /**
     * @see fetchDaily
     */
    fun fetchLast365DaysDailyScores(callback: ResultCallback<ScoringAggregate>): Request =
        this.fetchLastNDaysDailyScores(365, callback)

    /**
     * @see fetchDaily
     */
    fun fetchLastNDaysDailyScores(days: Long, callback: ResultCallback<ScoringAggregate>): Request {
        // Both bounds come from this single reading, so the window ends exactly where it starts
        // counting back.
        val today = Calendar.getInstance()
        // The composer sends only dates, so 0 days gives the same calendar day for start and end,
        // and 7 days spans eight dates.
        return this.fetchDaily(today.timeInMillis - days * 24 * 60 * 60 * 1000, today.timeInMillis, callback)
    }

    /**
     * Lookups back the injecting constructor and throw InjectionException when nothing in the
     * chain yields the type.
     */
    companion object {

        // Walks up the container chain until an injection resolves to the requested type.
        private fun findPortalDetailsResolver(): PortalDetailsResolver {
            val portal = Container.portal
            // The injection key is the canonical class name, with toString as the fallback when
            // that is null.
            val name = PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                // Erasure means this cast only checks for a two-argument function, not its
                // parameter types.
                @Suppress("UNCHECKED_CAST")
                val injection = container.injections[name] as? (Container, List<Any?>) -> Any?
                val resolver = injection?.invoke(portal, emptyList()) as? PortalDetailsResolver
                if (resolver != null) return resolver
                container = container.parent
            }
            // Reached only after the root container's parent, null, ends the walk without a match.
            throw InjectionException.UNDEFINED
        }

        // Walks up the container chain until an injection resolves to the requested type.
        private fun findRequestManager(): RequestManager {
            val portal = Container.portal
            val name = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                @Suppress("UNCHECKED_CAST")
                val injection = container.injections[name] as? (Container, List<Any?>) -> Any?
                val manager = injection?.invoke(portal, emptyList()) as? RequestManager
                if (manager != null) return manager
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }
}
