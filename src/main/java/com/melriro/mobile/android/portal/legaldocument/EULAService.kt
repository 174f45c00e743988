package com.melriro.mobile.android.portal.legaldocument

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class EULAService(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) :
    SerializableService(identity, portalDetailsResolver, requestManager) {
    // Resolves the dependencies of this service from the portal injection container.
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(identity, inject(PortalDetailsResolver::class.java), inject(
        RequestManager::class.java))

    /**
     * Submit the consent result for EULA agreement.
     *
     * The EULA consent value is passed as value of acceptedTerms query parameter.
     *
     * @param consentValue value of acceptedTerms query parameter.
     */
    fun submitEULAConsent(consentValue: String, callback: ResultCallback<Unit>): Request {
        return post(EULAComposer(consentValue), {}, callback)
    }

    companion object {
        // Looks the type up in the portal container, then in its parents.
        @Suppress("UNCHECKED_CAST")
        @Throws(InjectionException::class)
        private fun <T> inject(type: Class<T>): T {
            val portal = Container.portal
            // canonicalName is null for anonymous and local classes, so toString() becomes the key
            // for them.
            val name = type.canonicalName ?: type.toString()
            var container: Container? = portal
            while (container != null) {
                // A container without the key gives a null factory and so a null instance, which
                // fails isInstance.
                val factory = container.injections[name] as ((Any?, List<Any>) -> Any?)?
                val instance = factory?.invoke(portal, emptyArray<Any>().asList())
                // A factory returning the wrong type is skipped, so the lookup carries on up the
                // chain.
                if (type.isInstance(instance)) {
                    return type.cast(instance)
                }
                container = container.parent
            }
            // Reached only when no container in the chain yields an instance of the type.
            throw InjectionException.UNDEFINED
        }
    }
}
