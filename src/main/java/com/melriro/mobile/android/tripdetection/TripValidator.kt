package com.melriro.mobile.android.tripdetection

/**
 * Package name: com.melriro.mobile.android.tripdetection
 */
abstract class TripValidator(protected var listener: TripValidatorCallbackListener) : Timeout(),
    TripValidatorInterface,
    TripValidatorCallbackListener
