/*
 * Uses a recording subclass to check that Component calls onEnable and onDisable only when
 * isEnabled actually flips.
 */
package com.valdetra.lib3d.base

import org.junit.Assert.assertEquals
import org.junit.Test

class ComponentTest {
    @Test
    fun hooksFireOnlyOnARealChange() {
        val calls = mutableListOf<String>()
        val component = object : Component() {
            override fun onEnable() { calls += "enable" }
            override fun onDisable() { calls += "disable" }
            override fun controlUpdate(tpf: Float) {}
        }
        // a control starts enabled
        component.isEnabled = true
        // The first write of true changed nothing, so exactly one disable and one enable are
        // expected.
        component.isEnabled = false
        component.isEnabled = false
        component.isEnabled = true
        assertEquals(listOf("disable", "enable"), calls)
    }
}
