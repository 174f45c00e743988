/*
 * Contract for encrypters that report a type string and encrypt bytes, possibly throwing I/O or
 * cipher block errors.
 */
package com.melriro.mobile.android.tripdetection

import java.io.IOException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

interface AsymmetricEncrypter {

    val type : String;

    @Throws(IOException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun encrypt(bytes: ByteArray) : ByteArray
}
