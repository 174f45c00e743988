/*
 * Stand-in for the host app's sign-in service, which signs the SDK's JWTs (in the app that is the
 * managed session service behind seltemex.SessionTokenSigner). It signs RS256 with its own key.
 * It also gives the signed-in user's identity, as the managed session layer does: `apiKey` and
 * `externalReferenceId` of the settings file (stubs/standin.properties, its path in the
 * `standin.settings` system property), read on each call.
 */
package standin

import android.util.Base64
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TokenSigner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature

class StandInTokenSigner(private val keyPair: KeyPair) : TokenSigner {

    /**
     * Each instance built this way signs with a key of its own, made in memory, so its tokens
     * check only against that instance's publicKey, never against the host app's sign-in key.
     */
    constructor() : this(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair())

    val publicKey: PublicKey get() = keyPair.public

    /** When set, sign answers with this failure. */
    var failure: Throwable? = null

    /** The signed-in user, or null while the settings name none. */
    fun identity(): Identity? {
        val settings = loadSettings(System.getProperty("standin.settings") ?: return null)
        val apiKey = settings.getProperty("apiKey")?.trim()
        val externalReferenceId = settings.getProperty("externalReferenceId")?.trim()
        if (apiKey.isNullOrEmpty() || externalReferenceId.isNullOrEmpty()) return null
        return Identity(apiKey, externalReferenceId)
    }

    override fun sign(unsignedToken: String, callback: ResultCallback<String>) {
        failure?.let { return callback.execute(Result.Failure(it)) }
        if (!Regex("[^.]+\\.[^.]+").matches(unsignedToken)) {
            return callback.execute(Result.Failure(IllegalArgumentException("not an unsigned JWT: $unsignedToken")))
        }
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(unsignedToken.toByteArray(Charsets.US_ASCII))
            sign()
        }
        val encoded = Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        callback.execute(Result.Success("$unsignedToken.$encoded"))
    }
}
