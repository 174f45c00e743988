/*
 * Builds the path and query string for a user resource request. The path targets otherUserID when
 * one is given and the caller's userID otherwise, and every requested expansion adds one expand
 * parameter.
 */
package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.portal.URLComposer

internal class UserResourceComposer(
    val otherUserID: String?,
    val expansions: Set<UserService.Expansion>
) : URLComposer {
    override val query: String?
        get() {
            // With no expansions the query is null rather than an empty string.
            if (expansions.isEmpty()) {
                return null
            }
            // Each expansion becomes one parameter and they are joined with "&", so
            // {ASSOCIATED_USERS} gives "expand=associatedUsers".
            return expansions.map { when (it) { UserService.Expansion.ASSOCIATED_USERS -> "expand=associatedUsers" } }.joinToString("&")
        }

    override fun createPath(userID: String): String {
        // With otherUserID "abc", the result is "users/abc" whatever userID is passed; with null
        // it is "users/<userID>".
        return "users/${otherUserID ?: userID}"
    }
}
