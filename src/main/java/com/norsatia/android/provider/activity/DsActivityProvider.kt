/*
 * Activity provider whose createRequest returns a DsActivityRequest instead of the generic request
 * type.
 */
package com.norsatia.android.provider.activity

import com.norsatia.android.provider.GenericProvider

interface DsActivityProvider : GenericProvider<DsActivity> {
    override fun createRequest(): DsActivityRequest
}
