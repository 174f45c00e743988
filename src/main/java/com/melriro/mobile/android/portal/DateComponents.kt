/*
 * Holds a year, a 1-based month and an optional day, compares them by value, and converts them to
 * a Date or to a zero-padded "yyyy-MM" or "yyyy-MM-dd" string via SimpleDateFormat.
 */
package com.melriro.mobile.android.portal

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects

class DateComponents(val year: Int, val month: Int, val day: Int? = null) : Serializable {

	constructor(date: Date) : this(Calendar.getInstance().apply { time = date })

	/**
	 * Calendar.MONTH counts from zero, hence the +1.
	 */
	private constructor(calendar: Calendar) : this(
		calendar.get(Calendar.YEAR),
		calendar.get(Calendar.MONTH) + 1,
		calendar.get(Calendar.DAY_OF_MONTH)
	)

	val date: Date?
		get() = if (day == null) {
			// A month-only value resolves to the first day of that month.
			SimpleDateFormat("yyyy-M", Locale.ENGLISH).parse("$year-$month-1")
		} else {
			SimpleDateFormat("yyyy-M-d", Locale.ENGLISH).parse("$year-$month-$day")
		}

	override fun toString() = if (day == null) {
		SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(date)
	} else {
		SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
	}

	override fun equals(other: Any?): Boolean {
		if (other !is DateComponents) {
			return false
		}
		return year == other.year && month == other.month && day == other.day
	}

	override fun hashCode() = Objects.hash(year, month, day)
}
