/*
 * Turns a JSON list of user maps into User objects in the same order; a non-list value yields
 * null, and a non-map element throws.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class AssociatedUsersTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return (value as? List<*>)?.map { User(it as Map<String, Any>) }
    }

    override fun transformToJSON(value: Any?): Any? {
        throw NotImplementedError()
    }
}
