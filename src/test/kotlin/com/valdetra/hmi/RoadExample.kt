/*
 * Writes box models to disk and builds a never-started SimpleApplication whose asset manager finds
 * them, then drives it frame by frame through frame(). The car model is loaded and swapped, an
 * AttitudeControl turns it, the road's controller moves the surface for half a second, and a
 * Signaler is fed a sequence. Each result is printed.
 */
package com.valdetra.hmi

import com.jme3.app.SimpleApplication
import com.jme3.app.state.AppState
import com.jme3.asset.DesktopAssetManager
import com.jme3.asset.plugins.FileLocator
import com.jme3.export.binary.BinaryExporter
import com.jme3.export.binary.BinaryLoader
import com.jme3.material.Material
import com.jme3.material.MaterialDef
import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.math.Vector4f
import com.jme3.scene.Geometry
import com.jme3.scene.shape.Box
import com.jme3.shader.VarType
import com.valdetra.lib3d.base.AssetModel
import com.valdetra.lib3d.controls.AttitudeControl
import java.io.File
import java.nio.file.Files

/**
 * The 3D library as a caller uses it (README, "The 3D library"), headless: a jME application that
 * is never started, its states and scene updated by hand. Not a test. Arguments: speed, turn.
 */
object RoadExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Without arguments the defaults 60 and 30 apply; a non-numeric argument throws
        // NumberFormatException.
        val speed = args.getOrNull(0)?.toFloat() ?: 60f
        val turn = args.getOrNull(1)?.toFloat() ?: 30f
        // the model files, written from jME shapes
        val dir = Files.createTempDirectory("lib3d").toFile()
        for (name in listOf("Car", "Van", "Road")) {
            // Each name gives a lowercased file, so "Car" becomes car.j3o, the path AssetModel is
            // given.
            BinaryExporter.getInstance().save(Geometry(name, Box(2f, 1f, 1f)), File(dir, "${name.lowercase()}.j3o"))
        }
        val app = object : SimpleApplication(*emptyArray<AppState>()) {
            init {
                // Since the application is never started, its asset manager is set here.
                // DesktopAssetManager(false) loads no default configuration, so the .j3o loader
                // and the directory locator are registered by hand.
                assetManager = DesktopAssetManager(false).apply {
                    registerLoader(BinaryLoader::class.java, "j3o")
                    registerLocator(dir.path, FileLocator::class.java)
                }
            }
            override fun simpleInitApp() {}
            // Stands in for one update: app states first, then queued tasks, then the controls
            // under rootNode.
            fun frame(tpf: Float) {
                stateManager.update(tpf)
                runQueuedTasks()
                rootNode.updateLogicalState(tpf)
            }
        }
        val car = AssetModel("car.j3o")
        val road = Road("road.j3o")
        app.stateManager.attachAll(car, road)
        // A zero-length update initializes the newly attached states before the model is replaced.
        app.stateManager.update(0f)
        car.replace("van.j3o")
        println("model attached: ${car.node.children.map { it.name }} under ${car.node.parent.name}")
        val attitude = AttitudeControl()
        car.node.addControl(attitude)
        attitude.rotate(Vector3f(0f, turn, 0f))
        // toAngles gives radians, converted here to degrees.
        println("model rotation (degrees): ${car.node.localRotation.toAngles(null).map { it * FastMath.RAD_TO_DEG }}")
        // the road's material has SurfaceOffset, which its RoadController moves with the speed
        val material = Material(MaterialDef(app.assetManager, "Road").apply { addMaterialParam(VarType.Vector4, "SurfaceOffset", null) })
        road.findByName<Geometry>("Road").material = material
        road.updateSpeed(speed)
        // 30 frames of 1/60 s make half a second of simulated time.
        repeat(30) { app.frame(1 / 60f) }
        println("road offset after 30 frames at speed $speed: ${(material.getParam("SurfaceOffset").value as Vector4f).x}")
        // As SignalerTest shows, this starts at 0 and switches after three equal updates in a row,
        // so only the last update of the sequence switches, to 1.
        val signaler = Signaler(0, 3)
        for (value in listOf(1, 1, 2, 1, 1, 1)) {
            println("signaler update($value): switched ${signaler.update(value)}, current ${signaler.current()}")
        }
    }
}
