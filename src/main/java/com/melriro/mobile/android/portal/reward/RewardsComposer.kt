package com.melriro.mobile.android.portal.reward

import com.melriro.mobile.android.portal.URLComposer

/**
 * I am the version of [URLComposer] that will provide access to the rewards token generator.
 */
internal class RewardsComposer : URLComposer {
    /**
     * userID is ignored, so every user gets the same path.
     */
    override fun createPath(userID: String) = "jwtgenerator"
    override val query: String? = null
}
