/*
 * Unchecked exception whose default message says the SDK needs initializing first.
 */
package com.norsatia.android.log

open class SdkNotInitializedProperlyException (message: String = "SDK must be initialized before it is used.") : RuntimeException(message)
