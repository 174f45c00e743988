/*
 * Fetches localized content by key through the inherited resource loader. Each fetch builds a
 * ContentComposer for the path and Accept-Language header, and maps the response map into a
 * Content. The secondary constructor pulls both dependencies from the portal container chain, so
 * it throws InjectionException when either is not registered. The Context overload derives the
 * language tags from the device's configured locale list.
 */
package com.melriro.mobile.android.portal.content

import android.content.Context

import androidx.core.os.ConfigurationCompat

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class ContentService(
    identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager,
) : SerializableService(identity, portalDetailsResolver, requestManager) {

    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        resolveInjection(PortalDetailsResolver::class.java),
        resolveInjection(RequestManager::class.java),
    )

    fun fetch(contentKey: Key, languageTags: String?, callback: ResultCallback<Content>): Request =
        getResource(
            urlComposer = ContentComposer(contentKey.contentKey, languageTags),
            serializer = { map -> Content(map) },
            callback = callback,
        )

    /**
     * The tags come from the configuration's locale list as a comma-separated string such as
     * "en-US,de-DE", in preference order.
     */
    fun fetch(contentKey: Key, context: Context, callback: ResultCallback<Content>): Request =
        fetch(
            contentKey = contentKey,
            languageTags = ConfigurationCompat.getLocales(context.resources.configuration).toLanguageTags(),
            callback = callback,
        )

    private companion object {
        // Walks the portal container chain up to the first injection of the given type.
        fun <T : Any> resolveInjection(type: Class<T>): T {
            val portal = Container.portal
            // Injections are keyed by canonical name, falling back to toString for classes that
            // have none, such as anonymous or local classes.
            val name = type.canonicalName ?: type.toString()
            var container: Container? = portal
            while (container != null) {
                val injector = container.injections[name]
                // Each injector is called with the portal and an empty argument list; a missing
                // injector, a null result or a value of another type moves the search to the
                // parent container.
                val value = injector?.let { it(portal, listOf()) }
                if (type.isInstance(value)) {
                    return type.cast(value)
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }
}
