package com.norsatia.android.devices

/**
 * A Bluetooth device known to the phone, by its hardware address.
 */
class DsDevice(val address: String, val name: String?)
