/*
 * Builds unsigned RS256 JWTs as base64url header.payload strings and checks the signed tokens
 * returned for them. generateUnsignedToken stamps a random jti and a validity window. validate
 * then requires three parts whose first two match the requested token, the iss, sub and exp
 * claims, and a current time between nbf and exp. The optional offset shifts the clock in
 * milliseconds on both paths.
 */
package com.melriro.mobile.android.common

import android.util.Base64
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import kotlin.text.Charsets

class JWTGenerator : TokenGenerator {
    companion object {
        /**
         * Uses the URL-safe alphabet without line breaks or '=' padding, as compact JWTs need;
         * decode relies on the same flags.
         */
        const val encoding = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        const val clockSkew = 10 // seconds
        const val tokenDuration = 15 * 60 // 15 minutes
    }

    override fun generateUnsignedToken(subject: String, issuer: String, offset: Long?): String {
        val now = Date().time
        val later = now + (offset ?: 0L)
        val header = mapOf<String, Any>("alg" to "RS256", "typ" to "JWT", "kid" to issuer)
        val payload = hashMapOf<String, Any>(
                "sub" to subject,
                "iss" to issuer,
                "jti" to UUID.randomUUID().toString(),
                "nbf" to (Date(later - 5 * 60 * 1000).time / 1000).toInt(),
                "exp" to (Date(later - 5 * 60 * 1000 + tokenDuration * 1000).time / 1000).toInt()
        )
        return "${encode(header)}.${encode(payload)}"
    }

    override fun validate(signedToken: String, unsignedToken: String, offset: Long?): Boolean {
        val components = signedToken.split(".")
        if (components.size != 3) // Must be compact JWS with three component parts.
            return false
        if ("${components[0]}.${components[1]}" != unsignedToken) // Must sign the token that was asked for.
            return false
        if (!validateGenericPayload(components[1])) // Must have required claims.
            return false
        return validatePayloadDates(components[1], offset ?: 0L) // Must be valid right now.
    }

    private fun validateGenericPayload(payloadComponent: String): Boolean {
        var payload = decode(payloadComponent) ?: return false
        return when {
            !payload.containsKey("iss") -> false
            !payload.containsKey("sub") -> false
            !payload.containsKey("exp") -> false
            else -> true
        }
    }

    override fun validateDates(token: String, offset: Long?): Boolean {
        val components = token.split(".")
        // Accepts two or three parts, so an unsigned header.payload token can be checked as well
        // as a signed one.
        if (components.size !in 2 until 4)
            return false
        return validatePayloadDates(components[1], offset ?: 0L) // Must be valid right now.
    }

    private fun validatePayloadDates(payload: String, offset: Long): Boolean {
        val payloadJSON = decode(payload) ?: return false
        val now = ((Date().time + offset) / 1000).toInt()
        // Falls back to iat when nbf is missing and allows clockSkew seconds early; any claim not
        // parsed as an Int makes the check fail.
        val nbf = (if (payloadJSON["nbf"] != null) payloadJSON["nbf"] as? Int else payloadJSON["iat"] as? Int)?.minus(clockSkew)
        val exp = payloadJSON["exp"] as? Int
        if (nbf == null || exp == null)
            return false
        return nbf <= now && now <= exp
    }

    private fun encode(map: Map<String, Any>) = JSONObject(map).toString().toByteArray().let { Base64.encode(it, encoding).toString(Charsets.UTF_8) }

    private fun decode(string: String) = Base64.decode(string, encoding).toString(Charsets.UTF_8).let { JSONObject(it).toMap() }
}
