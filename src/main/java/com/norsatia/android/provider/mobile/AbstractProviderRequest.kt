package com.norsatia.android.provider.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.CallSuper
import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.GenericProviderRequest
import com.norsatia.android.provider.ProviderPermissionManager

/**
 * Abstract implementation for [GenericProviderRequest]. Subclass to implement
 * [GenericProviderRequest]s for individual providers.
 */
abstract class AbstractProviderRequest<T, R : GenericProviderRequest<T>> : GenericProviderRequest<T> {

    /** Listener for [T] data.  */
    private var updateListener: GenericProviderRequest.OnUpdateListener<T>? = null

    /** Listener for successful execution.  */
    private var successListener: GenericProviderRequest.OnSuccessListener? = null

    /** Listener for failure reporting.  */
    private var failureListener: GenericProviderRequest.OnFailureListener? = null

    /**
     * Used when creating a [PendingIntent]. Set using
     * [.setUpdateListener].
     */
    private var action: String? = null

    /**
     * [Intent] target receiver class for broadcast receiver. This is
     * `null` when using a programmatic broadcast receiver.
     */
    private var manifestReceiverClass: Class<out BroadcastReceiver>? = null

    /**
     * Broadcast receiver registered at runtime by [.requestUpdates] when no
     * [.manifestReceiverClass] is set. It pushes updates to the
     * [.updateListener].
     */
    private var runtimeBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Sets the action and the manifest broadcast receiver class that
     * receives updates.
     */
    override fun setUpdateListener(action: String, manifestReceiverClass: Class<out BroadcastReceiver>): R {
        // The update listener is left as it is. Once a class is set, requestUpdates never
        // registers a runtime receiver.
        this.action = action
        this.manifestReceiverClass = manifestReceiverClass
        return this as R
    }

    /**
     * Sets the action and the listener that receives updates.
     */
    override fun setUpdateListener(action: String, updateListener: GenericProviderRequest.OnUpdateListener<T>?): R {
        // manifestReceiverClass is left as it is, so a class set earlier still takes precedence
        // over this listener.
        this.action = action
        this.updateListener = updateListener
        return this as R
    }

    /**
     * Sets the listener for successful execution.
     */
    override fun setOnSuccessListener(onSuccessListener: GenericProviderRequest.OnSuccessListener): R {
        successListener = onSuccessListener
        return this as R
    }

    /**
     * Sets the listener for failure reporting.
     */
    override fun setOnFailureListener(onFailureListener: GenericProviderRequest.OnFailureListener): R {
        failureListener = onFailureListener
        return this as R
    }

    /**
     * Handles permission checks: Invokes [.startUpdates], if all required
     * permissions are granted, otherwise reports permission error.
     *
     * When no [.manifestReceiverClass] is set, this method creates and
     * registers a runtime [BroadcastReceiver] that delivers updates to the
     * [.updateListener].
     *
     * @param context    Application context.
     * @param logMessage A log message for permission failures.
     */
    @CallSuper
    override fun requestUpdates(context: Context, logMessage: String?): R {
        // Without permissions neither the receiver nor startUpdates runs; the failure listener is
        // called instead.
        if (hasRequiredPermissions(context)) {
            if (manifestReceiverClass == null) {
                // A receiver left from an earlier call is replaced, not leaked.
                runtimeBroadcastReceiver?.let { context.applicationContext.unregisterReceiver(it) }
                runtimeBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Parses the broadcast and forwards it to the update listener.
                        getUpdateListener()?.onUpdate(parseResult(intent))
                    }
                }
                // On Android 13 and later the exported flag limits the receiver to broadcasts from
                // this app; apps targeting Android 14 must pass one for runtime receivers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Registered on the application context because cancelUpdates unregisters
                    // through the same context.
                    context.applicationContext.registerReceiver(runtimeBroadcastReceiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.applicationContext.registerReceiver(runtimeBroadcastReceiver, IntentFilter(action))
                }
            }
            // The receiver is registered before startUpdates, so the first broadcast cannot arrive
            // before it exists.
            startUpdates(context, logMessage)
        } else {
            // A null logMessage yields "null not started".
            val failureMessage: String = "$logMessage not started"
            reportPermissionError(context, failureMessage)
        }
        return this as R
    }

    /**
     * Handles permission checks. If all required permissions are granted,
     * invokes [.stopUpdates], otherwise reports a permission error. In
     * both cases, the runtime broadcast receiver is unregistered.
     *
     * @param context    Application context.
     * @param logMessage A log message for permission failures.
     */
    @CallSuper
    override fun cancelUpdates(context: Context, logMessage: String?): R {
        if (hasRequiredPermissions(context)) {
            // Stopping is skipped without permissions, but the receiver below is still released.
            stopUpdates(context, logMessage)
        } else {
            val warnMessage: String = "$logMessage not stopped"
            reportPermissionError(context, warnMessage)
        }

        // Unregister the runtime receiver, if one was registered.
        if (runtimeBroadcastReceiver != null) {
            context.applicationContext.unregisterReceiver(runtimeBroadcastReceiver)
            runtimeBroadcastReceiver = null
        }
        return this as R
    }

    override fun hasRequiredPermissions(context: Context): Boolean {
        return ProviderPermissionManager.hasRequiredPermissions(context, getRequiredPermissions())
    }

    override fun getMissingPermissions(context: Context): List<DsProviderPermission> {
        return ProviderPermissionManager.getMissingPermissions(context, getRequiredPermissions())
    }

    /**
     * Invokes the [.failureListener] with an [Exception]. In
     * addition, this method logs an error to Logcat.
     *
     * @param context    Application context.
     * @param logMessage The message for the log entry.
     */
    private fun reportPermissionError(context: Context, logMessage: String) {
        // The missing permissions are formatted with the list's toString, for example "[A, B]".
        val exception = Exception("Missing permission(s): ${getMissingPermissions(context)}")
        if (failureListener != null) {
            failureListener!!.onFailure(exception)
        }
        Log.e(LOG_TAG, logMessage, exception)
    }

    /**
     * This implementation returns a broadcast `PendingIntent` that
     * delivers updates to a registered `BroadcastReceiver`.
     *
     * @param context Application context
     * @return A `PendingIntent` for broadcasts of the provided
     * updates.
     */
    override fun getPendingIntent(context: Context): PendingIntent {
        // The explicit intent targets the manifest receiver. Otherwise an intent kept to this app's
        // package matches the runtime receiver's filter on action.
        val intent: Intent = if (manifestReceiverClass != null) {
            Intent(action, null, context, manifestReceiverClass)
        } else {
            val intent = Intent(action)
            intent.setPackage(context.packageName)
            intent
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, requests whose intents are equal share one
        // PendingIntent.
        return PendingIntent.getBroadcast(
                context,
                0, intent,
                when {
                    // Android 12 and later require an explicit mutability flag on every
                    // PendingIntent; mutable, so Play services can add the result extras.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    else -> PendingIntent.FLAG_UPDATE_CURRENT
                }
        )
    }

    /**
     * Sends the update to the [.getUpdateListener].
     *
     * @param update An update result.
     */
    fun sendUpdate(update: T) {
        // With no listener set, the update is dropped.
        if (updateListener != null) {
            updateListener!!.onUpdate(update)
        }
    }

    /**
     * Returns the update listener.
     *
     * @return Update listener, or `null` if not set.
     */
    protected fun getUpdateListener(): GenericProviderRequest.OnUpdateListener<T>? {
        return updateListener
    }

    /**
     * Sets the update listener.
     *
     * @param updateListener Update listener.
     */
    protected fun setUpdateListener(updateListener: GenericProviderRequest.OnUpdateListener<T>?) {
        this.updateListener = updateListener
    }

    /**
     * Returns the success listener.
     *
     * @return Success listener, or `null` if not set.
     */
    protected fun getSuccessListener(): GenericProviderRequest.OnSuccessListener? {
        return successListener
    }

    /**
     * Sets the success listener.
     *
     * @param successListener Success listener.
     */
    protected fun setSuccessListener(successListener: GenericProviderRequest.OnSuccessListener?) {
        this.successListener = successListener
    }

    /**
     * Returns the failure listener.
     *
     * @return Failure listener, or `null` if not set.
     */
    protected fun getFailureListener(): GenericProviderRequest.OnFailureListener? {
        return failureListener
    }

    /**
     * Sets the failure listener.
     *
     * @param failureListener Failure listener.
     */
    protected fun setFailureListener(failureListener: GenericProviderRequest.OnFailureListener?) {
        this.failureListener = failureListener
    }

    /**
     * Returns the action for this request.
     *
     * @return Action string, or `null` if not set.
     */
    protected fun getAction(): String? {
        return action
    }

    /**
     * Sets the action for this request.
     *
     * @param action Action string.
     */
    protected fun setAction(action: String?) {
        this.action = action
    }

    /**
     * Returns the manifest broadcast receiver class.
     *
     * @return Class of the broadcast receiver, or `null` if not set.
     */
    protected fun getManifestReceiverClass(): Class<out BroadcastReceiver>? {
        return manifestReceiverClass
    }

    /**
     * Sets the manifest broadcast receiver class.
     *
     * @param receiverClass Class of the broadcast receiver.
     */
    protected fun setManifestReceiverClass(receiverClass: Class<out BroadcastReceiver>?) {
        this.manifestReceiverClass = receiverClass
    }

    /**
     * Starts provider specific updates on the underlying APIs. This method is
     * only invoked if all permissions are granted (see
     * [.getRequiredPermissions]).
     *
     * @param context    Application context.
     * @param logMessage A log message.
     */
    protected abstract fun startUpdates(context: Context, logMessage: String?)

    /**
     * Stops provider specific updates on the underlying APIs. This method is
     * only invoked if all the permissions are granted (see
     * [.getRequiredPermissions]).
     *
     * @param context    Application context.
     * @param logMessage A log message.
     */
    protected abstract fun stopUpdates(context: Context, logMessage: String?)

    private companion object {
        private val LOG_TAG = AbstractProviderRequest::class.java.simpleName
    }
}
