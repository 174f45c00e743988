/*
 * Builds the multipart body for a user profile update and the path it is sent to. The constructor
 * turns each supplied field into a named string parameter, with gender, birth date and driver type
 * passed through their transformers. It then hands the finished list to generateMultipart once, so
 * the body is fixed at construction. createPath supplies the user's resource path.
 */
package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.StringParameter
import com.melriro.mobile.android.portal.UrlMultipartComposer
import com.melriro.mobile.android.portal.serializer.DateComponentsTransformer
import com.melriro.mobile.android.portal.serializer.DriverTypeTransformer
import com.melriro.mobile.android.portal.serializer.GenderTransformer

class UserUpdateComposer(val displayName: String?, val avatar: String?, val firstName: String?, val lastName: String?, val postalCode: String?,
                         val gender: User.Gender?, val dateOfBirth: DateComponents?, val email: String?, val phone: String?,
                         val selfDescription: String?, val shareUserProfile: Boolean?, val driverType: User.DriverType?) : UrlMultipartComposer() {
    /**
     * Parameters end up in reverse order of the lines below: with only displayName and email set,
     * the list is [email, publicDisplayName]. Null fields are left out, so an update sends only
     * what was supplied.
     */
    init {
        // Each non-null field is prepended as a multipart parameter
        val parameters = mutableListOf<StringParameter>()
        displayName?.let { display -> parameters.add(0, StringParameter("publicDisplayName", display))  }
        avatar?.let{ avatar -> parameters.add(0, StringParameter("avatar", avatar))  }
        firstName?.let { first -> parameters.add(0, StringParameter("firstName", first)) }
        postalCode?.let { postal -> parameters.add(0, StringParameter("postalcode", postal)) }
        // A transformer result that is not a String is dropped without error, leaving the field
        // out of the body; dateOfBirth and driverType are handled the same way.
        this.gender?.let { gender ->  (GenderTransformer().transformToJSON(gender) as? String)?.let{ parameters.add(0,StringParameter("gender", it)) } }
        this.dateOfBirth?.let { dateComponents ->  (DateComponentsTransformer().transformToJSON(dateComponents) as? String)?.let{ parameters.add(0,StringParameter("dateOfBirth", it)) } }
        lastName?.let{ last -> parameters.add(0, StringParameter("lastName", last)) }
        email?.let{ mail -> parameters.add(0, StringParameter("email", mail)) }
        phone?.let { phoneNum -> parameters.add(0, StringParameter("phone", phoneNum)) }
        selfDescription?.let { description -> parameters.add(0, StringParameter("selfDescription", description)) }
        // The Boolean is sent as the text true or false.
        shareUserProfile?.let{ share -> parameters.add(0, StringParameter("shareUserProfile", share.toString())) }
        driverType?.let { driver ->  (DriverTypeTransformer().transformToJSON(driver) as? String)?.let { parameters.add(0, StringParameter("driverType", it)) }}
        this.generateMultipart(parameters)
    }

    override fun createPath(userID: String): String {
        // For userID 42 the path is users/42.
        return "users/$userID"
    }
}
