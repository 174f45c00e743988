/*
 * Encrypts a byte message with a hybrid scheme and wraps the result in a text envelope. encrypt
 * gzips the input and hands it to the symmetric encrypter, which returns the ciphertext together
 * with the key and IV it used. It then encrypts that key with the asymmetric encrypter.
 * assembleEncryptedMessage writes the armor lines, the headers naming both encrypters' types, the
 * Base64 IV and encrypted key, a blank line, and the Base64 body.
 */
package com.melriro.mobile.android.tripdetection

import android.util.Base64
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class CryptripEncrypter(
    val dataEncrypter: SymmetricBlockEncrypter,
    val keyEncrypter: AsymmetricEncrypter
) : MessageEncrypter {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    override fun encrypt(message: ByteArray): ByteArray {
        // Compression has to happen before encryption because ciphertext does not compress; the
        // Content-Encoding header records this step.
        val compressedMessage = message.gzipped()

        val (encryptedMessage, key, iv) = dataEncrypter.encrypt(compressedMessage)
        // Only the symmetric key goes through the asymmetric encrypter, while the IV is written
        // unencrypted in its own header.
        val encryptedKey = keyEncrypter.encrypt(key)

        return assembleEncryptedMessage(encryptedMessage, encryptedKey, iv)
    }

    /**
     * Headers and body are separated by an empty line, formed by the lone "\n" append followed by
     * the "\n" prefixed to MESSAGE. NO_WRAP keeps each Base64 value on a single line.
     */
    private fun assembleEncryptedMessage(message: ByteArray, encryptedKey: ByteArray, iv: ByteArray) =
        StringBuilder(ASCII_ARMOR_BEGIN)
            .append("\n" + VERSION)
            .append("\n" + SYMMETRIC_ALGORITHM(dataEncrypter))
            .append("\n" + ASYMMETRIC_ALGORITHM(keyEncrypter))
            .append("\n" + INITIALIZATION_VECTOR(iv))
            .append("\n" + ENCRYPTED_KEY(encryptedKey))
            .append("\n" + CONTENT_ENCODING(Encoding.GZIP))
            .append("\n")
            .append("\n" + MESSAGE(message))
            .append("\n" + ASCII_ARMOR_END)
            .toString().toByteArray()

    private enum class Encoding(val string: String) { GZIP("gzip") }

    private companion object {
        val VERSION = "Version: 1.0"
        val ASCII_ARMOR_BEGIN = "-----BEGIN CRYPTO MESSAGE-----"
        val ASCII_ARMOR_END = "-----END CRYPTO MESSAGE-----"

        fun INITIALIZATION_VECTOR(bytes: ByteArray) =
            "Initialization-Vector: ${Base64.encodeToString(bytes, Base64.NO_WRAP)}"

        fun ENCRYPTED_KEY(bytes: ByteArray) =
            "Encrypted-Key: ${Base64.encodeToString(bytes, Base64.NO_WRAP)}"

        fun CONTENT_ENCODING(encoding: Encoding) = "Content-Encoding: ${encoding.string}"

        fun SYMMETRIC_ALGORITHM(encrypter: SymmetricBlockEncrypter) =
            "Symmetric-Algorithm: ${encrypter.type}"

        fun ASYMMETRIC_ALGORITHM(encrypter: AsymmetricEncrypter) =
            "Asymmetric-Algorithm: ${encrypter.type}"

        fun MESSAGE(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
