/*
 * Represents an operation's outcome as either a Success holding a value or a Failure holding a
 * throwable. Because the constructor is private, these two nested classes are the only possible
 * subclasses. The deprecated uppercase factories and the type enum map onto the same classes, so
 * callers should test the class rather than the type field.
 */
package com.melriro.mobile.android.common

abstract class Result<T> @Deprecated("This constructor will be removed in a future release. Instead, use the nested classes [Success] and [Failure].") private constructor(
    @Deprecated("This property will be removed in a future release. To check for success or failure, use the nested classes [Success] and [Failure].")
    val type: Type,
    val value: T? = null,
    val throwable: Throwable? = null
) {
    /**
     * When T is nullable, a Success can carry a null value, so a null value alone does not mean
     * failure.
     */
    class Success<T>(value: T) : Result<T>(Type.SUCCESS, value)
    class Failure<T>(throwable: Throwable) : Result<T>(Type.FAILURE, throwable = throwable)

    @Suppress("DEPRECATION")
    companion object {
        @Deprecated(
            "This function is deprecated and will be removed in a future release. Use [Success] nested class instead.",
            ReplaceWith("Success(value)", imports = ["com.melriro.mobile.android.common.Result.Success"])
        )
        fun <T> SUCCESS(value: T): Result<T> = Success(value)

        @Deprecated(
            "This function is deprecated and will be removed in a future release. Use [Failure] nested class instead.",
            ReplaceWith("Failure(throwable)", imports = ["com.melriro.mobile.android.common.Result.Failure"])
        )
        fun <T> FAILURE(throwable: Throwable): Result<T> = Failure(throwable)
    }

    @Deprecated("This type will be removed in a future release. To check for success or failure, check the type of class: [Success] and [Failure].")
    enum class Type {
        SUCCESS,
        FAILURE
    }

    override fun toString(): String {
        return "Result(type=$type, value=$value, throwable=$throwable)"
    }
}
