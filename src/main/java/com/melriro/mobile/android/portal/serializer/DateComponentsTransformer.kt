/*
 * Parses a hyphen-separated string of two or three integers into DateComponents, and writes one
 * back using its toString.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.DateComponents

class DateComponentsTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return (value as? String)?.let {
            try {
                // Only two or three parts pass: "12-3" gives (12, 3, null) and "7-8-9" gives (7,
                // 8, 9), while one part or four parts give null.
                it.split("-").takeIf { it.size in 2..3 }
                    ?.map { it.toInt() }
                    ?.let {
                        DateComponents(
                            it[0],
                            it[1],
                            if (it.size == 3) it[2] else null
                        )
                    }
            } catch (e: NumberFormatException) {
                // A non-numeric piece lands here and yields null, including the empty first piece
                // of "-5-3".
                null
            }
        }
    }

    override fun transformToJSON(value: Any?): Any? = (value as? DateComponents)?.toString()
}
