package com.norsatia.android.provider.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.GenericProviderRequest

/**
 * Abstract test doubles implementation for [GenericProviderRequest]. Use this
 * class for testing code that invokes methods on a `GenericProviderRequest`
 * instance.
 *
 * @param realRequest A real implementation of `GenericProviderRequest`.
 * Permission, listener, intent and parsing methods delegate to it, and it is
 * used to report updates to listeners.
 */
abstract class AbstractMockProviderRequest<T, R : GenericProviderRequest<T>>(private val realRequest: GenericProviderRequest<T>) : GenericProviderRequest<T> {

    /**
     * The number of invocations of [.requestUpdates] method. Reset to 0 by
     * [.reset] method.
     */
    var startCount = 0

    /**
     * The number of invocations of [.cancelUpdates] method. Reset to 0 by
     * [.reset] method.
     */
    var cancelCount = 0

    /**
     * Reset [.startCount] and [.cancelCount] to 0.
     */
    fun reset() {
        startCount = 0
        cancelCount = 0
    }

    /**
     * Parses the Intent with [.parseResult] and sends an update to the [.getUpdateListener].
     */
    fun sendBroadcast(intent: Intent) {
        // Only an AbstractProviderRequest exposes sendUpdate, so any other realRequest makes this
        // a silent no-op: nothing is delivered and nothing fails.
        if (realRequest is AbstractProviderRequest<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val request = realRequest as AbstractProviderRequest<T, *>
            // The intent goes through the real request's parseResult, so the listener receives
            // exactly what a real broadcast would produce.
            request.sendUpdate(request.parseResult(intent))
        }
    }

    /**
     * Sends the update to the [.getUpdateListener].
     */
    fun sendUpdate(update: T) {
        // Same rule as sendBroadcast: without an AbstractProviderRequest behind it, the update is
        // dropped.
        if (realRequest is AbstractProviderRequest<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val request = realRequest as AbstractProviderRequest<T, *>
            request.sendUpdate(update)
        }
    }


    /**
     * Increments [.startCount]. Logs an error if required permissions
     * are missing.
     */
    override fun requestUpdates(context: Context, logMessage: String?): R {
        // Counted before the permission check, so calls made without permissions still count.
        // Unlike the real request, the check here only logs: it never calls the failure listener
        // and never throws.
        startCount++
        checkPermissions(context)
        // Returns the mock itself, not realRequest, so chained calls keep being counted. The cast
        // is unchecked; R must be the concrete subclass type.
        @Suppress("UNCHECKED_CAST")
        return this as R
    }

    /**
     * Increments [.cancelCount]. Logs an error if required permissions
     * are missing.
     */
    override fun cancelUpdates(context: Context, logMessage: String?): R {
        // The check never throws, so cancelCount is incremented whether or not permissions are
        // granted.
        checkPermissions(context)
        @Suppress("UNCHECKED_CAST")
        cancelCount++
        return this as R
    }

    /**
     * Delegates to [.realRequest].
     */
    override fun getRequiredPermissions(): List<DsProviderPermission> {
        return realRequest.getRequiredPermissions()
    }

    /**
     * Delegates to [.realRequest].
     */
    override fun hasRequiredPermissions(context: Context): Boolean {
        return realRequest.hasRequiredPermissions(context)
    }

    /**
     * Delegates to [.realRequest].
     */
    override fun getMissingPermissions(context: Context): List<DsProviderPermission> {
        return realRequest.getMissingPermissions(context)
    }

    @Suppress("UNCHECKED_CAST")
    override fun setUpdateListener(action: String, manifestReceiverClass: Class<out BroadcastReceiver>): R {
        // Registration goes to realRequest because sendBroadcast and sendUpdate deliver through
        // its listener.
        realRequest.setUpdateListener(action, manifestReceiverClass)
        return this as R
    }

    @Suppress("UNCHECKED_CAST")
    override fun setUpdateListener(action: String, updateListener: GenericProviderRequest.OnUpdateListener<T>?): R {
        realRequest.setUpdateListener(action, updateListener)
        return this as R
    }

    /**
     * Delegates to [.realRequest].
     */
    override fun getPendingIntent(context: Context): PendingIntent {
        return realRequest.getPendingIntent(context)
    }

    /**
     * Delegates to [.realRequest].
     */
    override fun parseResult(intent: Intent): T {
        return realRequest.parseResult(intent)
    }

    @Suppress("UNCHECKED_CAST")
    override fun setOnSuccessListener(onSuccessListener: GenericProviderRequest.OnSuccessListener): R {
        realRequest.setOnSuccessListener(onSuccessListener)
        return this as R
    }

    @Suppress("UNCHECKED_CAST")
    override fun setOnFailureListener(onFailureListener: GenericProviderRequest.OnFailureListener): R {
        realRequest.setOnFailureListener(onFailureListener)
        return this as R
    }

    /**
     * Asserts that [.requestUpdates] was called the `expected` number
     * of times.
     */
    fun assertStartCalled(expected: Int) {
        // Writes this fixed line before the detailed message that assertEquals logs and throws.
        if (startCount != expected) {
            Log.e(LOG_TAG, "Expected requestUpdates to be invoked")
        }
        assertEquals("requestUpdates to be invoked", expected, startCount)
    }

    /**
     * Asserts that [.cancelUpdates] was called the `expected` number
     * of times.
     */
    fun assertCancelCalled(expected: Int) {
        assertEquals("cancelUpdates to be invoked", expected, cancelCount)
    }

    /**
     * Verifies that all required permissions are granted.
     *
     * @param context Application context.
     */
    fun verifyHasPermissions(context: Context) {
        // The failure message lists the keys that are not granted.
        assertPermissions(context, "Missing permission(s): ", true)
    }

    /**
     * Verifies that not all required permissions are granted.
     *
     * @param context Application context.
     */
    fun verifyMissingPermissions(context: Context) {
        // This fails only when everything is granted, so the list after the colon is then empty.
        assertPermissions(context, "Unexpected permission(s) granted: ", false)
    }


    /**
     * Logs an error if any of the required permissions are missing.
     *
     * @param context Application context.
     */
    private fun checkPermissions(context: Context) {
        if (!hasRequiredPermissions(context)) {
            // Missing keys come from the mock provider's grants, whatever permission check
            // realRequest uses.
            val message = "Missing permission(s): " + MockProviderPermissionProvider.formatMissingPermissions(context, getRequiredPermissions())
            Log.e(LOG_TAG, message)
        }
    }

    /**
     * Asserts that [.hasRequiredPermissions] is true or false against
     * the `isExpected` parameter.
     *
     * @param context    Application context.
     * @param message    Failure message.
     * @param isExpected Expected result for [.hasRequiredPermissions].
     */
    private fun assertPermissions(context: Context, message: String, isExpected: Boolean) {
        // The message is built the same way in both directions; only the expected outcome differs.
        if (hasRequiredPermissions(context) != isExpected) {
            val formattedMessage = message + MockProviderPermissionProvider.formatMissingPermissions(context, getRequiredPermissions())
            Log.e(LOG_TAG, formattedMessage)
            throw AssertionError(formattedMessage)
        }
    }

    /**
     * Asserts that a method has been called `expected` times.
     *
     * @param message  Failure message for the assertion.
     * @param expected Expected number of method invocations.
     * @param actual   Actual number of method invocations.
     * @throws AssertionError if the counts are not equal.
     */
    private fun assertEquals(message: String, expected: Int, actual: Int) {
        if (actual != expected) {
            val error = StringBuilder()
            if (actual != expected) {
                // With expected 2 and actual 0 this gives "Expected requestUpdates to be invoked
                // <2> times, but was <0> times". With expected 0 and actual 1 it gives "Did not
                // expect requestUpdates to be invoked, but was <1> times".
                error.append(if (expected == 0) "Did not expect " else "Expected ").append(message)
                if (expected > 0) {
                    error.append(" <$expected> times")
                }
                error.append(", but was <$actual> times")
            }
            Log.e(LOG_TAG, error.toString())
            throw AssertionError(error.toString())
        }
    }

    private companion object {
        private const val LOG_TAG = "TEST"
    }
}
