/*
 * The public key is built once, at construction. Each encrypt call gets a new Cipher, so calls
 * share no cipher state.
 */
package com.melriro.mobile.android.tripdetection

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher

/**
 * Encrypts with an RSA public key given as a hexadecimal modulus and a decimal exponent, padded
 * with PKCS#1 v1.5.
 */
class RSAEncrypter(modulusHex: String, publicExponent: String) : AsymmetricEncrypter {

    /**
     * Radix 16: the modulus is read as hex, and a malformed string throws NumberFormatException at
     * construction.
     */
    private val modulus = BigInteger(modulusHex, 16)

    private val key: PublicKey = KeyFactory.getInstance("RSA")
        .generatePublic(RSAPublicKeySpec(modulus, BigInteger(publicExponent)))

    /**
     * For example, a 2048-bit modulus gives RSA-2048-PKCS1.
     */
    override val type: String = "RSA-${modulus.bitLength()}-PKCS1"

    override fun encrypt(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS#1 v1.5 allows at most the modulus length in bytes minus 11 per call; longer input
        // makes doFinal throw.
        return cipher.doFinal(bytes)
    }
}
