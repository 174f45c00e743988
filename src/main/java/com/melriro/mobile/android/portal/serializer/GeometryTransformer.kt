/*
 * Decodes an encoded polyline string into Points with six decimal places. Non-string input gives
 * null, and an empty string gives an empty list.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.Point
import kotlin.math.pow

class GeometryTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return (value as? String)?.let {
            decodePolyline(it, 6)
        }
    }

    /**
     * Decodes polyline coordinates.
     *
     * @param encoded Polyline
     * @param precision The polyline precision
     * @return A list of point
     */
    private fun decodePolyline(encoded: String, precision: Int): List<Point> {
        val points = mutableListOf<Point>()
        if (encoded.isEmpty()) return points


        var b: Int
        var index = 0
        var latitude = 0
        var longitude = 0

        // With precision 6 this is 1e-6, so a running total of 52500000 becomes 52.5.
        val factorDouble = 10.0.pow(-precision)


        // Each point is a latitude delta then a longitude delta added to running totals, so
        // coordinates accumulate.
        while (index < encoded.length) {

            var shift = 0
            var result = 0
            do {
                // Each character minus 63 holds five payload bits, lowest group first; 0x20 or
                // above means more groups follow.
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit is the sign: result 4 gives +2, and result 3 gives (1).inv() = -2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            latitude += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            longitude += dlng

            points.add(Point(latitude * factorDouble, longitude * factorDouble))

        }

        return points
    }

    override fun transformToJSON(value: Any?): Any? {
        return null
    }
}
