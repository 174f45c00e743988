/*
 * Models a portal user account that is built from a key/value map, or from a JSON string turned
 * into one, and is read-only afterwards because every setter is private. Each property carries a
 * SerializerProperty annotation naming its JSON key, and some also name a transformer. The map
 * constructor reads the same keys and applies the same transformers, so a key or transformer
 * changed in one place must be changed in the other. The nested Gender class and the enums are the
 * typed values those transformers can produce.
 */
package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.drivingsummary.DriverDetection
import com.melriro.mobile.android.portal.serializer.AssociatedUsersTransformer
import com.melriro.mobile.android.portal.serializer.DataCollectionTypeTransformer
import com.melriro.mobile.android.portal.serializer.DateComponentsTransformer
import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.DriverPassengerDetectionStatusTransformer
import com.melriro.mobile.android.portal.serializer.DriverTypeTransformer
import com.melriro.mobile.android.portal.serializer.EnrollmentModelTypeTransformer
import com.melriro.mobile.android.portal.serializer.GenderTransformer
import com.melriro.mobile.android.portal.serializer.ScoringTypeTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.serializer.URLTransformer

import java.io.Serializable
import java.net.URL
import java.util.Date

import org.json.JSONObject

class User : Serializable {
    /**
     * Reads each field directly from the map, and no value is checked beyond its cast; a key that
     * is missing or of the wrong type leaves most fields null instead of failing.
     */
    internal constructor(map: Map<String, Any?>) {
        // This is a hard cast, so a missing or non-string userId throws and no User is built.
        id = map["userId"] as String
        displayName = map["publicDisplayName"] as? String
        // Each transformer turns the raw JSON value into a typed object; a result of the wrong
        // type becomes null through the safe cast.
        avatar = URLTransformer().transformFromJSON(map["avatar"]) as? URL
        sharedInformation = map["sharedInformation"] as? String
        associatedUsers = AssociatedUsersTransformer().transformFromJSON(map["associatedUsers"]) as? List<User>
        // The account id sits one level down, in an "account" object, which matches the dotted key
        // "account.accountId" on the annotation.
        accountId = (map["account"] as? Map<*, *>)?.get("accountId") as? String
        firstName = map["firstName"] as? String
        lastName = map["lastName"] as? String
        gender = GenderTransformer().transformFromJSON(map["gender"]) as? Gender
        dateOfBirth = DateComponentsTransformer().transformFromJSON(map["dateOfBirth"]) as? DateComponents
        address1 = map["address1"] as? String
        address2 = map["address2"] as? String
        city = map["city"] as? String
        subdivision = map["subdivision"] as? String
        subdivisionCode = map["subdivisionCode"] as? String
        // The key is the all-lowercase "postalcode", unlike the camel-case property name.
        postalCode = map["postalcode"] as? String
        country = map["country"] as? String
        countryCode = map["countryCode"] as? String
        email = map["email"] as? String
        phone = map["phone"] as? String
        // An absent or null flag becomes false, but a value that is present and not a Boolean
        // throws, because the cast is not a safe one.
        firstLogon = (map["firstLogon"] as Boolean?) ?: false
        acceptedTerms = (map["acceptedTerms"] as Boolean?) ?: false
        acceptedTermsDate = DateTransformer().transformFromJSON(map["acceptedTermsDate"]) as? Date
        activated = (map["activated"] as Boolean?) ?: false
        // Unlike the other transformer results, this cast is not a safe one, so a non-null result
        // of any other type throws.
        driverDetection = DriverPassengerDetectionStatusTransformer().transformFromJSON(map["driverPassengerStatus"]) as DriverDetection.Status?
        facebookInfo = map["facebookInfo"] as? String
        selfDescription = map["selfDescription"] as? String
        shareUserProfile = (map["shareUserProfile"] as Boolean?) ?: false
        formattedAddress = map["formattedAddress"] as? String
        driverType = DriverTypeTransformer().transformFromJSON(map["driverType"]) as? DriverType
        dataCollectionType = DataCollectionTypeTransformer().transformFromJSON(map["dataCollectionType"]) as? DataCollectionType
        scoringType = ScoringTypeTransformer().transformFromJSON(map["scoringType"]) as? ScoringType
        enrollmentModelType = EnrollmentModelTypeTransformer().transformFromJSON(map["enrollmentModelType"]) as? EnrollmentModelType
        externalReferenceID = map["externalReferenceId"] as? String
    }

    /**
     * Parses the text into a JSONObject and converts it to a map, so invalid JSON fails here
     * before any field is read.
     */
    internal constructor(json: String) : this(JSONObject(json).toMap())

    /**
     * Marked required, and the map constructor enforces this by its hard cast.
     */
    @SerializerProperty(required = true, value = "userId") var id: String
        private set

    @SerializerProperty("publicDisplayName") var displayName: String?
        private set

    @SerializerProperty("avatar", transformer = URLTransformer::class) internal var avatar: URL?
        private set

    @SerializerProperty("sharedInformation") internal var sharedInformation: String?
        private set

    @SerializerProperty("associatedUsers", transformer = AssociatedUsersTransformer::class) var associatedUsers: List<User>?
        private set

    /**
     * The dotted key names a nested path: accountId inside the account object.
     */
    @SerializerProperty("account.accountId") var accountId: String?
        private set

    @SerializerProperty("firstName") var firstName: String?
        private set

    @SerializerProperty("lastName") var lastName: String?
        private set

    @SerializerProperty("gender") var gender: Gender?
        private set

    /**
     * A read-only val with no annotation; the map constructor assigns it once from dateOfBirth
     * through DateComponentsTransformer.
     */
    val dateOfBirth: DateComponents?

    @SerializerProperty("address1") internal var address1: String?
        private set

    @SerializerProperty("address2") internal var address2: String?
        private set

    @SerializerProperty("city") internal var city: String?
        private set

    @SerializerProperty("subdivision") internal var subdivision: String?
        private set

    @SerializerProperty("subdivisionCode") internal var subdivisionCode: String?
        private set

    @SerializerProperty("postalcode") var postalCode: String?
        private set

    @SerializerProperty("country") internal var country: String?
        private set

    @SerializerProperty("countryCode") internal var countryCode: String?
        private set

    @SerializerProperty("email") internal var email: String?
        private set

    @SerializerProperty("phone") internal var phone: String?
        private set

    @SerializerProperty("firstLogon") internal var firstLogon: Boolean?
        private set

    @SerializerProperty("acceptedTerms") var acceptedTerms: Boolean?
        private set

    @SerializerProperty("acceptedTermsDate") var acceptedTermsDate: Date?
        private set

    /**
     * Non-null, unlike the other flags, and defaults to false when the key is absent.
     */
    @SerializerProperty("activated") var activated: Boolean
        private set

    @SerializerProperty("driverPassengerStatus", transformer = DriverPassengerDetectionStatusTransformer::class) var driverDetection: DriverDetection.Status?
        private set

    @SerializerProperty("facebookInfo") internal var facebookInfo: String?
        private set

    @SerializerProperty("selfDescription") internal var selfDescription: String?
        private set

    @SerializerProperty("shareUserProfile") internal var shareUserProfile: Boolean?
        private set

    @SerializerProperty("formattedAddress") internal var formattedAddress: String?
        private set

    @SerializerProperty("driverType", transformer = DriverTypeTransformer::class) var driverType: DriverType?
        private set

    @SerializerProperty("dataCollectionType", transformer = DataCollectionTypeTransformer::class) internal var dataCollectionType: DataCollectionType?
        private set

    @SerializerProperty("scoringType", transformer = ScoringTypeTransformer::class) internal var scoringType: ScoringType?
        private set

    @SerializerProperty("enrollmentModelType", transformer = EnrollmentModelTypeTransformer::class) internal var enrollmentModelType: EnrollmentModelType?
        private set

    /**
     * Annotated as required, but the map constructor reads it with a safe cast, so it can still be
     * null.
     */
    @SerializerProperty(required = true, value = "externalReferenceId") internal var externalReferenceID: String?
        private set

    /**
     * Gender values are either the fixed Male and Female cases or Custom, which holds free text.
     */
    sealed class Gender : Serializable {
        class Male : Gender()
        class Female : Gender()
        data class Custom(val gender: String) : Gender()

        /**
         * Equality is by case, not by instance: Male() == Male() is true, Custom("x") ==
         * Custom("x") is true, and Custom("x") == Custom("y") is false.
         */
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is Male -> this is Male
                is Female -> this is Female
                is Custom -> this is Custom && gender == other.gender
                else -> false
            }
        }
    }

    enum class DriverType { WEEKEND_DRIVER, OCCASIONAL_DRIVER, FREQUENT_DRIVER, COMMUTER, PROFESSIONAL_DRIVER }

    enum class DataCollectionType { OBD, MOBILE }

    enum class ScoringType { IMS, WTW }

    enum class EnrollmentModelType { MOBILE_FLEXIBLE, MOBILE_WITH_VEHICLE_IDENTIFIER, OBD }
}
