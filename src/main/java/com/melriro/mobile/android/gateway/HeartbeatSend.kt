package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.ResultCallback

/**
 * Protocol for sending heartbeat messages to the Drivesync webservice.
 */
public interface HeartbeatSend {

    /**
     * Attempts to send a heartbeat to the Drivesync webservice.
     *
     * @param identity Identity of the device currently running this SDK
     * @param userId Id of the user initiating this request
     * @param diagnosis Diagnosis message to be sent in the request
     * @param callback Callback to be executed when heartbeat attempt has finished
     */
    public fun sendHeartbeat(identity: Identity, userId: String?, diagnosis: String?, callback: ResultCallback<ByteArray>)

}
