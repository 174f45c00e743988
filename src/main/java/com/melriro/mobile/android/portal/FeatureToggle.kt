/*
 * Lets code override feature toggles at runtime through a shared map: ON or OFF stores a value,
 * DEFAULT removes the override, and isEnabled falls back to false when no value is stored.
 */
package com.melriro.mobile.android.portal

import java.util.HashMap

enum class FeatureToggle() {
	;

	companion object {

		@JvmStatic
		fun turn(toggle: FeatureToggle, status: Status) {
			when (status) {
				Status.ON -> STORE[toggle] = true
				Status.OFF -> STORE[toggle] = false
				Status.DEFAULT -> STORE.remove(toggle)
			}
		}

		private val STORE  = HashMap<FeatureToggle, Boolean>()
	}

	enum class Status {
		ON, OFF, DEFAULT
	}

	fun isEnabled(): Boolean {
		return if (STORE.containsKey(this)) {
			STORE[this] ?: defaultStatus
		} else {
			defaultStatus
		}
	}

	private val defaultStatus get() = false
}
