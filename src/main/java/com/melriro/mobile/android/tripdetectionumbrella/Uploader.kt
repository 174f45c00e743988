/*
 * Contract for uploading trip files: set up with a context and a Wi-Fi-only flag, count the files
 * in a directory, then upload, delete or disable.
 */
package com.melriro.mobile.android.tripdetectionumbrella

import android.content.Context

import com.melriro.mobile.android.common.InjectionException

import java.io.File

interface Uploader {

    fun initialize(context: Context, isUploadWiFiOnly: Boolean): FileUploader

    fun count(directory: File): Int

    fun upload()

    fun delete()

    fun disable()

    val tripsToUpload: Int
        @Throws(InjectionException::class) get

    var isUploadWiFiOnly: Boolean

}
