/*
 * Acts as a service locator. Factories are keyed by the type's canonical name, falling back to
 * toString for types that have none. Lookups search this container first and then each parent in
 * turn.
 */
package com.melriro.mobile.android.common

import java.util.HashMap

typealias Injection<T> = (container: Container, parameters: List<Any?>) -> T?

class Container(val parent: Container?) {

    var injections: MutableMap<String, Injection<*>> = HashMap()

    constructor() : this(null)

    inline fun <reified T> register(noinline injection: Injection<T>) {
        // Registering the same type again replaces the earlier factory.
        injections[T::class.java.getCanonicalName() ?: T::class.java.toString()] = injection
    }

    inline fun <reified T> deregister() {
        injections.remove(T::class.java.getCanonicalName() ?: T::class.java.toString())
    }

    @Throws(InjectionException::class)
    inline fun <reified T> inject(vararg arguments: Any?): T {
        var container: Container? = this
        val injectionName: String = T::class.java.getCanonicalName() ?: T::class.java.toString()
        // Walk up the parent chain until an injection yields a value of the requested type
        do {
            @Suppress("UNCHECKED_CAST")
            val injection = container?.injections?.get(injectionName) as? Injection<T>
            // The factory receives the container inject was called on, not the one where it was
            // found. A null or wrongly typed result falls through to the parent.
            injection?.let {
                (it(this, arguments.asList()) as? T)?.let { value -> return value }
            }
            container = container?.parent
        } while (container != null)
        throw InjectionException.UNDEFINED
    }

    companion object
}
