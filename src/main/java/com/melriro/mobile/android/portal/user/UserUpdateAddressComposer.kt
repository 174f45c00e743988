/*
 * Turns optional address fields into string parameters for a multipart body, leaving out null
 * fields and encoding dateOfBirth with DateComponentsTransformer. The parameter list is built and
 * passed to generateMultipart once, in init, so the body is fixed at construction. createPath
 * builds the users/ path from only the ID it is given.
 */
package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.StringParameter
import com.melriro.mobile.android.portal.UrlMultipartComposer
import com.melriro.mobile.android.portal.serializer.DateComponentsTransformer

@Suppress("ClassName", "unused")
class UserUpdateAddressComposer(

    val city: String?,
    val subdivision: String?,
    val subdivisionCode: String?,
    val postalCode: String?,
    val country: String?,
    val countryCode: String?,
    val formattedAddress: String?,
    val dateOfBirth: DateComponents? = null

) : UrlMultipartComposer() {

    override fun createPath(userID: String): String = "users/${userID}"

    init {
        val params: MutableList<StringParameter> = mutableListOf()

        // Each non-null field is prepended, so the parameters end up in reverse order, with
        // dateOfBirth first and city last. Null fields are left out entirely.
        city?.let { params.add(0, StringParameter("city", it)) }
        subdivision?.let { params.add(0, StringParameter("subdivision", it)) }
        subdivisionCode?.let { params.add(0, StringParameter("subdivisionCode", it)) }
        postalCode?.let { params.add(0, StringParameter("postalcode", it)) }
        country?.let { params.add(0, StringParameter("country", it)) }
        countryCode?.let { params.add(0, StringParameter("countryCode", it)) }
        formattedAddress?.let { params.add(0, StringParameter("formattedAddress", it)) }
        // The transformed date is kept only when it is a String. A null or non-String result drops
        // dateOfBirth silently, without raising an error.
        dateOfBirth?.let { (DateComponentsTransformer().transformToJSON(it) as? String)?.let { params.add(0, StringParameter("dateOfBirth", it)) } }

        // This runs after every field has been checked, so it gets the full list. For example,
        // with only city and country set, it receives [country, city].
        generateMultipart(params)
    }
}
