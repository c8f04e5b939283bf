/*
 * Writes two single-box models as binary j3o files into a temporary folder and builds an asset
 * manager that reads them. It then drives an AssetModel state through an application that is never
 * started. After one state-manager update, the assertions follow the loaded geometry while the
 * model is attached, disabled, re-enabled and replaced.
 */
package com.valdetra.lib3d.base

import com.jme3.app.SimpleApplication
import com.jme3.app.state.AppState
import com.jme3.asset.DesktopAssetManager
import com.jme3.asset.plugins.FileLocator
import com.jme3.export.binary.BinaryExporter
import com.jme3.export.binary.BinaryLoader
import com.jme3.scene.Geometry
import com.jme3.scene.Spatial
import com.jme3.scene.shape.Box
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AssetModelTest {
    @get:Rule
    val dir = TemporaryFolder()

    @Test
    fun loadsAttachesDetachesAndReplaces() {
        for (name in listOf("box", "crate")) {
            // Each file holds one Geometry named after the file, so a lookup by "box" or "crate"
            // shows which model is loaded.
            BinaryExporter.getInstance().save(Geometry(name, Box(1f, 1f, 1f)), File(dir.root, "$name.j3o"))
        }
        val assets = DesktopAssetManager(false).apply {
            registerLoader(BinaryLoader::class.java, "j3o")
            registerLocator(dir.root.path, FileLocator::class.java)
        }
        // never started: no window, no renderer
        val app = object : SimpleApplication(*emptyArray<AppState>()) {
            init { assetManager = assets }
            override fun simpleInitApp() {}
        }
        val model = AssetModel("box.j3o")
        app.stateManager.attach(model)
        // A zero-time update lets the state manager initialize the newly attached state before the
        // first assertion.
        app.stateManager.update(0f)
        assertSame(app.rootNode, model.node.parent)
        assertNotNull(model.findByName<Spatial>("box"))

        model.isEnabled = false
        assertNull(model.findByName<Spatial>("box"))
        model.isEnabled = true
        assertNotNull(model.findByName<Spatial>("box"))

        model.replace("crate.j3o")
        assertNull(model.findByName<Spatial>("box"))
        assertNotNull(model.findByName<Spatial>("crate"))
    }
}
