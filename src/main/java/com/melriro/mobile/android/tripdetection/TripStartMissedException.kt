/*
 * Marks a trip start that went unrecorded for lack of a registered handler, reported as an SDK
 * setup error.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.log.SdkNotInitializedProperlyException

internal class TripStartMissedException : SdkNotInitializedProperlyException("Trip start detected but not recorded because no handler was registered. DsTripManager must be initialized in the Application's onCreate() method.")
