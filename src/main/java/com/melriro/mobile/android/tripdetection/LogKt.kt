package com.melriro.mobile.android.tripdetection

import com.melriro.mobile.android.common.Logger

/**
 * Created on first access; every user in the package shares this one logger.
 */
val log: Logger by lazy { Logger("TripDetection") }
