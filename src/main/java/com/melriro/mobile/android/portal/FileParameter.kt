/*
 * Carries one file's key, filename, content type and raw bytes as a Parameter.
 */
package com.melriro.mobile.android.portal

class FileParameter(val key: String, val filename: String, val contentType: String, val data: ByteArray) : Parameter
