package com.melriro.mobile.android.portal

/**
 * A plain form field of a multipart body.
 */
class StringParameter(val key: String, val value: String) : Parameter
