package com.melriro.mobile.android.tripdetection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

/**
@return gzipped (RFC1952) input using default buffer size and compression level, returning result.
 */
@Throws(IOException::class)
fun ByteArray.gzipped() : ByteArray {
    // The input size is only a starting capacity; the buffer grows if output is larger.
    val bos = ByteArrayOutputStream(this.size)
    val gzip = GZIPOutputStream(bos)
    gzip.write(this)
    // close must precede toByteArray, since it writes the gzip trailer.
    gzip.close()
    val compressed = bos.toByteArray()
    bos.close()

    return compressed
}
