/*
 * Encrypts a trip on a background thread and delivers the result on the main thread. encrypt first
 * finds an injected Context in the container chain and uses its main looper for a Handler. Then,
 * on a new thread, it turns the trip into CSV, hands that text to TripManager.copyLocalTripFile,
 * encrypts its bytes and posts a Result to the callback.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.os.Handler
import android.os.Process
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException

internal class ThreadedTripEncrypter(
    private val messageEncrypter: MessageEncrypter
) : TripEncrypter {
    override fun encrypt(trip: Trip, callback: ResultCallback<ByteArray>) {
        val tripDetection = Container.tripDetection
        val key = Context::class.java.canonicalName ?: Context::class.java.toString()
        // Look up the injected Context, walking up the container hierarchy
        var container: Container? = tripDetection
        // Each container's injection is called with the root tripDetection container as receiver.
        // The first one that yields a Context wins, and reaching the top without one throws
        // InjectionException.UNDEFINED.
        while (container != null) {
            val function = container.injections[key]
            val context = function?.invoke(tripDetection, emptyList<Any>()) as? Context
            if (context != null) {
                val mainHandler = Handler(context.mainLooper)
                Thread {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    log.i("Parsing Trip into CSV.")
                    val content = trip.toCsvString()
                    TripManager.copyLocalTripFile(content)
                    log.i("Beginning background encryption.")
                    // Only these three exception types become a Failure; anything else thrown on
                    // this thread does not reach the callback.
                    val result: Result<ByteArray> = try {
                        Result.Success(messageEncrypter.encrypt(content.toByteArray()))
                    } catch (e: GeneralSecurityException) {
                        Result.Failure(e)
                    } catch (e: UnsupportedEncodingException) {
                        Result.Failure(e)
                    } catch (e: IOException) {
                        Result.Failure(e)
                    }
                    mainHandler.post {
                        log.d("Completing background encryption.")
                        callback.execute(result)
                    }
                }.start()
                return
            }
            container = container.parent
        }
        throw InjectionException.UNDEFINED
    }
}
