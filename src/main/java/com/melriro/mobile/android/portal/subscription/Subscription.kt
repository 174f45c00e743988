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
     * Every key must be present and hold the declared type (any number for the Long fields). A
     * missing key or a different type makes a cast throw, so no Subscription is built.
     */
    init {
        this.id = map["telematicSubscriptionEnrollmentId"] as Int
        this.type = map["telematicSubscriptionType"] as String
        // The timestamps and lengths take any number, widened to Long.
        this.startTimestamp = (map["startTimestamp"] as Number).toLong()
        this.endTimestamp = (map["endTimestamp"] as Number).toLong()
        this.subscriptionLengthMillis = (map["subscriptionLengthMillis"] as Number).toLong()
        this.trialLengthMillis = (map["trialLengthMillis"] as Number).toLong()
        this.trialEndTimestamp = (map["trialEndTimestamp"] as Number).toLong()
    }
}
