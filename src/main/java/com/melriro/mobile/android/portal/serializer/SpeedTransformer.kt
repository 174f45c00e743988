/*
 * Reading multiplies a Double by 1000/3600 and writing reverses it, so 36.0 reads as 10.0;
 * non-Doubles give null.
 */
package com.melriro.mobile.android.portal.serializer

class SpeedTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return (value as? Double)?.times(1000)?.div(60)?.div(60)
    }

    override fun transformToJSON(value: Any?): Any? {
        return (value as? Double)?.div(1000.0 / 60 / 60)
    }
}
