/*
 * Checks Signaler's switching rule: starting from 0, a value must arrive three times in a row
 * before update returns true and current() changes.
 */
package com.valdetra.hmi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalerTest {
    @Test
    fun switchesAfterTheConfiguredEqualUpdatesInARow() {
        val signaler = Signaler(0, 3)
        assertFalse(signaler.update(1))
        assertFalse(signaler.update(1))
        // a different value breaks the run
        assertFalse(signaler.update(2))
        assertFalse(signaler.update(1))
        assertFalse(signaler.update(1))
        // Two equal updates after the break are not enough.
        assertEquals(0, signaler.current())
        // The third in a row switches.
        assertTrue(signaler.update(1))
        assertEquals(1, signaler.current())
    }
}
