/*
 * Sends one metadata record on start, holding fixed version strings and the class names of the
 * given providers. stop does nothing.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper

internal class MetadataProvider(providers: List<Provider>) : BaseProvider() {

  /**
   * Built once at construction. For example, providers A and B give "ProviderList:A|B|" with a
   * trailing bar.
   */
  private val providerList = StringBuilder().apply {
    append("ProviderList:")
    providers.forEach { append(it.javaClass.simpleName).append("|")}
  }

  override fun start(context: Context) {
    val providerInfo = "1.0.0-alpha1,3.9.0,release-publish,$providerList"
    val record = StringRecord(Recordable.METADATA, providerInfo, TimeKeeper.timeTracker.currentTimeMillis())
    // Reports through mListener, which is inherited from BaseProvider.
    mListener.dataUpdated(record)
  }

  override fun stop() { }
}
