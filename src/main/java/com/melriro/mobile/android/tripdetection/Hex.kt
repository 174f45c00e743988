/*
 * Lowercase hex encoding with two digits per byte: bytes 10 and -1 give 0aff.
 */
package com.melriro.mobile.android.tripdetection

fun bytesToHex(bytes: ByteArray): String {
    var hex = ""
    for (i in bytes.indices){
        hex += "%02x".format(unsignedValue(bytes[i]))
    }
    return hex
}

/**
 * Maps a negative byte to its unsigned value: -1 becomes 255, and -128 becomes 128.
 */
fun unsignedValue(byte: Byte): Int {
    var result = byte.toInt()
    // Adds 256 in two steps; for example, -2 becomes -1, then 254.
    if (result < 0){
        result++
        result += 255
    }
    return result
}
