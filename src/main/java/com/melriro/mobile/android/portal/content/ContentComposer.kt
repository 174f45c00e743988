/*
 * Supplies the content request's path and headers for one context key; the userID argument is
 * ignored, and Accept-Language is sent only when tags are given.
 */
package com.melriro.mobile.android.portal.content

import com.melriro.mobile.android.portal.URLComposer

class ContentComposer(
    private val contextKey: String,
    private val languageTags: String?,
) : URLComposer {
    override val headers: Map<String, String>
        get() = languageTags?.let { mapOf(HEADER_ACCEPT_LANGUAGE to it) } ?: mutableMapOf()

    override fun createPath(userID: String) = "system/i18nContent/$contextKey"

    private companion object {
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"
    }
}
