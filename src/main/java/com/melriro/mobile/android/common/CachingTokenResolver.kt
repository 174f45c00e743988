/*
 * Supplies a signed token for each identity. A stored token is reused while its dates pass
 * validation for the given offset; otherwise a fresh one is generated, signed, validated and
 * stored.
 */
package com.melriro.mobile.android.common

class CachingTokenResolver(private val tokenSigner: TokenSigner,
                           private val tokenStore: TokenStore,
                           private val tokenGenerator: TokenGenerator) : TokenResolver {

    override fun resolve(identity: Identity, offset: Long?, callback: ResultCallback<String>): Request {
        val stored = tokenStore.get(identity)
        if (stored != null && tokenGenerator.validateDates(stored, offset)) {
            callback.execute(Result.Success(stored))
        } else {
            val unsigned = tokenGenerator.generateUnsignedToken(identity.externalReferenceID, identity.apiKey, offset)
            tokenSigner.sign(unsigned) {
                // A signing error leaves the value null, so it is reported as INVALID_TOKEN rather
                // than as the original error.
                val signed = it.value
                if (signed != null && tokenGenerator.validate(signed, unsigned, offset)) {
                    tokenStore.set(identity, signed)
                    callback.execute(Result.Success(signed))
                } else {
                    callback.execute(Result.Failure(NetworkException.INVALID_TOKEN))
                }
            }
        }
        // Returned whether or not signing has finished, so this call gives nothing to cancel.
        return EmptyRequest()
    }

}
