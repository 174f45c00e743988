/*
 * Names the update listener type that receives DsActivity results.
 */
package com.norsatia.android.provider.activity

import com.norsatia.android.provider.GenericProviderRequest

interface DsActivityListener : GenericProviderRequest.OnUpdateListener<DsActivity>
