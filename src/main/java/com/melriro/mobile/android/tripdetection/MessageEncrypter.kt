/*
 * Declares a one-method interface that turns message bytes into encrypted bytes and can be written
 * as a Kotlin lambda. The @Throws list lets Java callers catch the I/O and crypto checked
 * exceptions.
 */
package com.melriro.mobile.android.tripdetection

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

fun interface MessageEncrypter {
  @Throws(IOException::class, BadPaddingException::class, IllegalBlockSizeException::class,
          IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
          NoSuchAlgorithmException::class, NoSuchPaddingException::class)
  fun encrypt(message: ByteArray): ByteArray
}
