/*
 * Draws a speed readout as two stacked text labels, a large number above a unit, and lets callers
 * change their text and colours. The labels are built on the first attach and re-added on each
 * later attach. Positions and sizes scale with gameScale, and font sizes scale with fontScale.
 */
package com.valdetra.hmi

import com.jme3.font.BitmapFont
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector4f
import com.valdetra.lib3d.base.Layout
import tonegod.gui.controls.text.Label
import tonegod.gui.core.ElementManager

/**
 * Show message view in main view.
 */
class MessageView(private val elementManager: ElementManager) : Layout(elementManager) {

    private var speedLabel: Label? = null
    private var unitLabel: Label? = null

    override fun onAttach() {
        super.onAttach()
        val scale = elementManager.scaleManager.fontScale
        val gameScale = elementManager.scaleManager.gameScale
        // Labels are created only once, so a re-attach keeps any text or colour set earlier.
        if (speedLabel == null) {
            speedLabel = Label(
                elementManager,
                "speed_text",
                Vector2f(20f * gameScale, 20f * gameScale),
                Vector2f(200f * gameScale, 50f * gameScale),
                Vector4f(0f, 0f, 0f, 0f),
                null
            ).also {
                it.setText("120")
                it.setFontSize(70f * scale)
                it.setFont("Interface/compasse-font-80.fnt")
                it.setFontColor(ColorRGBA.White)
                it.setTextAlign(BitmapFont.Align.Center)
            }
            unitLabel = Label(
                elementManager,
                "unit_text",
                Vector2f(20f * gameScale, 70f * gameScale),
                Vector2f(200f * gameScale, 50f * gameScale),
                Vector4f(0f, 0f, 0f, 0f),
                null
            ).also {
                it.setText("km/h")
                it.setFontSize(36f * scale)
                it.setFont("Interface/cambria-font-40.fnt")
                it.setFontColor(ColorRGBA.fromRGBA255(128, 138, 135, 255))
                it.setTextAlign(BitmapFont.Align.Center)
            }
        }
        addChild(speedLabel)
        addChild(unitLabel)
    }

    /**
     * A null argument leaves that label's colour unchanged.
     */
    fun updateColor(speedColor: ColorRGBA?= null, unitColor: ColorRGBA? = null) {
        speedColor?.let { speedLabel?.setFontColor(it) }
        unitColor?.let { unitLabel?.setFontColor(it) }
    }

    fun updateSpeed(speed: Float) {
        // The speed is truncated, not rounded, so 59.9 shows as 59. Calls made before onAttach
        // have no effect.
        speedLabel?.setText("${speed.toInt()}")
    }

    fun updateUnit(unit: String) {
        unitLabel?.setText(unit)
    }
}
