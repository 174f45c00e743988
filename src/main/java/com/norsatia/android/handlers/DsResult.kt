package com.norsatia.android.handlers

/**
 * The outcome of an operation that has no value of its own.
 */
class DsResult(val isSuccess: Boolean, val message: String? = null)
