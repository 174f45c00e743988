/*
 * Defines an encrypter that turns a byte array into a Triple of three byte arrays and exposes a
 * type string.
 */
package com.melriro.mobile.android.tripdetection

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException

interface SymmetricBlockEncrypter {

    @Throws(
        IOException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        InvalidAlgorithmParameterException::class
    )
    fun encrypt(bytes: ByteArray): Triple<ByteArray, ByteArray, ByteArray>

    val type: String

}
