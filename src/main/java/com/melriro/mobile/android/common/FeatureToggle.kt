package com.melriro.mobile.android.common

/**
 * Toggle Feature Management.
 *
 * Supports 3 states: on, off and default.
 */
enum class FeatureToggle {

    ;

    /**
     * Possible toggle states
     */
    enum class Status {
        ON,
        OFF,
        DEFAULT
    }

    fun isEnabled(): Boolean {
        return if (STORE.containsKey(this)) {
            // A stored override wins; without one the default status, false, applies.
            STORE[this] ?: this.getDefaultStatus()
        } else {
            this.getDefaultStatus()
        }
    }

    /**
     * Overrides feature status
     */
    companion object {

        private val STORE = HashMap<FeatureToggle, Boolean>()

        /**
         * Overrides the default feature toggle by the specified status.
         *
         * DEFAULT resets the toggle to its default status.
         */
        @JvmStatic
        fun turn(toggle: FeatureToggle, status: Status) {
            when (status) {
                Status.ON -> STORE[toggle] = true
                Status.OFF -> STORE[toggle] = false
                // Removing the entry, not storing a value, makes isEnabled fall back to
                // getDefaultStatus.
                Status.DEFAULT -> STORE.remove(toggle)
            }
        }
    }

    /**
     * Default feature status
     */
    private fun getDefaultStatus(): Boolean {
        return false
    }

}
