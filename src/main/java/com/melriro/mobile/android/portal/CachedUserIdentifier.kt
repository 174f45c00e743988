/*
 * Resolves a user ID for an identity, answering from UserIDStore when it holds one and otherwise
 * fetching the "identity" resource under the API URL and caching the ID per identity. Results
 * reach the caller through the callback; the returned Request stands for the network call, or an
 * EmptyRequest on a cache hit.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.EmptyRequest
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import org.json.JSONException
import org.json.JSONObject
import java.net.URL

internal class CachedUserIdentifier(val requestManager: RequestManager, val userIDStore: UserIDStore) :
	UserIdentifier {

	override fun identify(
		identity: Identity,
		apiURL: URL,
		headers: Map<String, String>,
		callback: ResultCallback<String>
	): Request {
		val cachedUserID = userIDStore.get(identity)
		return if (cachedUserID == null) {
			// URL(apiURL, "identity") resolves relative to the base, so a base without a trailing
			// slash has its last path segment replaced.
			requestManager.get(URL(apiURL, "identity"), headers) { result ->
				// A body that is not JSON, or has no userId, is reported as a failure.
				val json = result.value?.let { try { JSONObject(String(it)) } catch (_: JSONException) { null } }
				val userID = json?.optString("userId", null)
				if (userID != null) {
					userIDStore.set(identity, userID)
					callback.execute(Result.Success(userID))
				} else {
					callback.execute(Result.Failure(result.throwable ?: NetworkException.UNKNOWN))
				}
			}
		} else {
			// On a cache hit the callback runs synchronously, before identify returns.
			callback.execute(Result.Success(cachedUserID))
			EmptyRequest()
		}
	}
}
