package com.melriro.mobile.android.portal.serializer

import kotlin.reflect.KClass

/**
 * Names the JSON key a model property is read from, whether it is required, and the transformer
 * that converts it. Declarative only: each model parses its map by hand.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class SerializerProperty(
    val value: String,
    val required: Boolean = false,
    val transformer: KClass<out Transformer> = DefaultTransformer::class
)
