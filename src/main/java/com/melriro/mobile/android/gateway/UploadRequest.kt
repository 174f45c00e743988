package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.ResultCallback

/**
 * Request manager service used for uploading files to a web-service.
 */
public interface UploadRequest {

    /**
     * Uploads a file to a web-service.
     *
     * @param filename Filename of file to upload
     * @param data Data of the file to upload
     * @param callback Callback to be executed when data is uploaded
     *
     * @return Request being used to upload file
     */
    fun upload(filename: String, data: ByteArray, callback: ResultCallback<Unit>): Request
}
