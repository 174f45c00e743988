package com.melriro.mobile.android.portal.subscription

import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.io.Serializable

/**
 * [Subscription] contains the result of a request to [SubscriptionsService].
 */
public class Subscription internal constructor(map: Map<String, Any?>) : Serializable {
    /**
     * The subscription id.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("telematicSubscriptionEnrollmentId")
    public val id: Int

    /**
     * The subscription type.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("telematicSubscriptionType")
    public val type: String


    /**
     * The start timestamp of the subscription.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("startTimestamp")
    public val startTimestamp: Long

    /**
     * The end timestamp of the subscription.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("endTimestamp")
    public val endTimestamp: Long

    /**
     * The subscription length in milliseconds.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("subscriptionLengthMillis")
    public val subscriptionLengthMillis: Long

    /**
     * The trial length in milliseconds.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("trialLengthMillis")
    public val trialLengthMillis: Long

    /**
     * The end timestamp of the trial.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializerProperty("trialEndTimestamp")
    public val trialEndTimestamp: Long

    /**
     * Every key must be present and hold exactly the declared type. A missing key or a different
     * type makes a cast throw, so no Subscription is built.
     */
    init {
        this.id = map["telematicSubscriptionEnrollmentId"] as Int
        this.type = map["telematicSubscriptionType"] as String
        // The timestamp and length casts need values that are already Long. A map holding 5 as an
        // Int instead of 5L fails here, because `as` does not widen numbers.
        this.startTimestamp = map["startTimestamp"] as Long
        this.endTimestamp = map["endTimestamp"] as Long
        this.subscriptionLengthMillis = map["subscriptionLengthMillis"] as Long
        this.trialLengthMillis = map["trialLengthMillis"] as Long
        this.trialEndTimestamp = map["trialEndTimestamp"] as Long
    }
}
