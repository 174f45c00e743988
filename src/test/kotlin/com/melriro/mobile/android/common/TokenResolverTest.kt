/*
 * Checks the JWTs that TokenResolver builds and has signed by the container's TokenSigner. It
 * checks header and payload claims, the RS256 signature against the signer's public key, reuse of
 * a cached token, the shift from a time offset, validation against the asked unsigned token, and
 * how a signer failure surfaces.
 */
package com.melriro.mobile.android.common

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInTokenSigner
import standin.await
import java.security.Signature
import java.util.Base64
import java.util.UUID
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TokenResolverTest {

    private val resolver get() = Container.common.inject<TokenResolver>()
    /**
     * The cast fails unless the container holds a StandInTokenSigner, whose publicKey and failure
     * the tests use.
     */
    private val signer get() = Container.common.inject<TokenSigner>() as StandInTokenSigner

    private fun json(part: String) = JSONObject(String(Base64.getUrlDecoder().decode(part)))

    @Test
    fun resolvesSignedTokenReusesItAndOffsetsIt() {
        // A random subject keeps tokens cached by other tests from being reused.
        val identity = Identity("k1", "ext-${UUID.randomUUID()}")
        val jwt = await { resolver.resolve(identity, null, it) }.value!!
        val parts = jwt.split(".")
        assertEquals(3, parts.size)
        val header = json(parts[0])
        assertEquals(listOf("RS256", "JWT", "k1"), listOf(header["alg"], header["typ"], header["kid"]))
        val payload = json(parts[1])
        assertEquals(listOf(identity.externalReferenceID, "k1"), listOf(payload["sub"], payload["iss"]))
        UUID.fromString(payload.getString("jti"))
        val nbf = payload.getLong("nbf")
        assertEquals(900L, payload.getLong("exp") - nbf)
        // nbf is set 300 s before now and exp 900 s after nbf, with 2 s allowed for slow runs.
        assertTrue(abs(nbf - (System.currentTimeMillis() / 1000 - 300)) <= 2)
        assertTrue(Signature.getInstance("SHA256withRSA").run {
            initVerify(signer.publicKey)
            update("${parts[0]}.${parts[1]}".toByteArray())
            verify(Base64.getUrlDecoder().decode(parts[2]))
        })

        // A second call with the same identity and no offset returns the identical token.
        assertEquals(jwt, await { resolver.resolve(identity, null, it) }.value)
        val later = await { resolver.resolve(identity, 3_600_000L, it) }.value!!
        assertNotEquals(jwt, later)
        // An offset of 3,600,000 ms moves nbf by 3600 s and forces a new token.
        assertTrue(abs(json(later.split(".")[1]).getLong("nbf") - (nbf + 3600)) <= 2)
    }

    @Test
    fun tokenSignedForAnotherUnsignedTokenIsInvalid() {
        val generator = JWTGenerator()
        val asked = generator.generateUnsignedToken("ext-1", "k1", null)
        val other = await<String> { signer.sign(generator.generateUnsignedToken("ext-2", "k1", null), it) }.value!!
        // A token signed for subject ext-2 fails validation against the unsigned token asked for
        // ext-1.
        assertFalse(generator.validate(other, asked, null))
        assertTrue(generator.validate(await<String> { signer.sign(asked, it) }.value!!, asked, null))
    }

    @Test
    fun signerFailureGivesInvalidToken() {
        signer.failure = IllegalStateException("signing service down")
        try {
            val result = await { resolver.resolve(Identity("k1", "ext-${UUID.randomUUID()}"), null, it) }
            assertSame(NetworkException.INVALID_TOKEN, result.throwable)
        } finally {
            // Resets the failure because the signer is shared through Container.common with later
            // tests.
            signer.failure = null
        }
    }
}
