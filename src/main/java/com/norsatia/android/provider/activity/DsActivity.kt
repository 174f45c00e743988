/*
 * Carries one activity result: an optional intent, a current event, a list of events, and an error
 * message whose presence marks the result as failed.
 */
package com.norsatia.android.provider.activity

import android.content.Intent

open class DsActivity(val intent: Intent? = null, var errorMessage: String? = null) {
    data class ActivityEvent(
        val activityType: DsActivityType,
        val timestamp: Long,
        val confidence: Int?,
        val isStart: Boolean = true
    ) {
        /**
         * An event with a confidence prints as "WALKING 80%"; without one, it prints as a
         * transition such as "Stop STILL".
         */
        override fun toString(): String = if (confidence != null) {
            "${activityType} ${confidence}%"
        } else {
            if (isStart) "Start ${activityType}" else "Stop ${activityType}"
        }
    }

    val isOk: Boolean
        get() = errorMessage == null

    val hasError: Boolean
        get() = errorMessage != null

    var activity: ActivityEvent? = null
    var activities: MutableList<ActivityEvent> = ArrayList()

    /**
     * When there is an error, only the message is printed and the events are hidden.
     */
    override fun toString(): String = if (errorMessage == null) {
        "${activity} [${activities.joinToString(",")}]"
    } else {
        "${errorMessage}"
    }
}
