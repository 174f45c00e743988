package com.melriro.mobile.android.portal.trip

/**
 * A coordinate of a trip or event geometry, in degrees.
 */
class Point(val latitude: Double, val longitude: Double) : java.io.Serializable
