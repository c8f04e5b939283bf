package com.valdetra.hmi

/**
 * Tracks and state
 */
class Signaler<T>(init: T, private val maxCnt: Int) {
    private var current: T = init
    private var candidate: T = init
    var cnt = 0

    /**
     * Update a state. If target has changed by comparing with current, after reaching the max count it would triggers switching.
     *
     * @param target new state
     * @return true if switch state triggered, else false.
     */
    fun update(target: T): Boolean {
        // Debounces: the target must repeat on consecutive updates. With maxCnt 3 and current B,
        // updates A, A, A return true on the third.
        if (candidate != target) {
            candidate = target
            cnt = 1
        } else {
            // cnt is capped at maxCnt.
            if (cnt < maxCnt) cnt++
        }
        if (cnt >= maxCnt && current != candidate) {
            current = candidate
            return true
        }
        return false
    }

    /**
     * candidate is kept, so a following update equal to it continues counting from initCnt.
     */
    fun reset(init: T, initCnt: Int) {
        current = init
        cnt = initCnt
    }

    @Suppress("UNCHECKED_CAST")
    fun check(target: Int): Boolean {
        // Always false when the state is not an Int.
        return if (current is Int) target == current as Int else false
    }

    fun current(): T {
        return current
    }
}
