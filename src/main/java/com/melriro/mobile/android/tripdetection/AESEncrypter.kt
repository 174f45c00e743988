/*
 * Encrypts a byte array with AES in CBC mode on every call, using a new random 16-byte key and
 * 16-byte IV drawn from SecureRandom. It returns the ciphertext together with that key and IV so
 * the caller can decrypt them later or pass them on.
 */
package com.melriro.mobile.android.tripdetection

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts data with a freshly generated AES key and initialization vector.
 *
 */
class AESEncrypter : SymmetricBlockEncrypter {
    override val type: String = "AES-128-CBC-PKCS7"

    /**
     * @param bytes ByteArray to be encrypted.
     * @return Triple composed by encrypted byte Array,secret key, and an initialization vector.
     * */
    override fun encrypt(bytes: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        val sr = SecureRandom()
        val keyBytes = ByteArray(KEY_SIZE).also {
            sr.nextBytes(it)
        }
        val encryptionKey = SecretKeySpec(keyBytes, ALGORITHM)

        val ivBytes = ByteArray(KEY_SIZE).also {
            sr.nextBytes(it)
        }
        val initializationVector = IvParameterSpec(ivBytes)

        val inStream = ByteArrayInputStream(bytes)
        val outStream = ByteArrayOutputStream()


        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, initializationVector)

        val cipherOutputStream = CipherOutputStream(outStream, cipher)
        // Input is streamed through the cipher in 16-byte chunks until read returns -1; an empty
        // input leaves the loop at once.
        val byteArray = ByteArray(KEY_SIZE)
        var i = inStream.read(byteArray)
        while (i != -1) {
            cipherOutputStream.write(byteArray, 0, i)
            i = inStream.read(byteArray)
        }
        cipherOutputStream.flush()
        // Closing the cipher stream writes the final padded block, so outStream is complete only
        // after this. Padding adds at least one byte, so 16 bytes of input yield 32 bytes of
        // ciphertext.
        cipherOutputStream.close()
        inStream.close()

        return Triple(outStream.toByteArray(), keyBytes, ivBytes)
    }

    companion object {
        private const val KEY_SIZE = 16
        private const val ALGORITHM = "AES"
        private val CIPHER_TRANSFORMATION = arrayOf(ALGORITHM,"/CBC/PKCS7Padding").joinToString("")
    }
}
