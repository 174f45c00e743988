/*
 * With limit 3, adding a, b, c and d leaves b, c, d, and add still returns true for the new
 * element.
 */
package com.melriro.mobile.android.tripdetection

import java.util.LinkedList

/**
 * A list that keeps only the last [limit] elements added.
 */
class LimitedQueue<E>(private val limit: Int) : LinkedList<E>() {
    override fun add(element: E): Boolean {
        val added = super.add(element)
        while (size > limit) {
            super.removeFirst()
        }
        return added
    }
}
