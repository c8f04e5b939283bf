/*
 * Attaches a BulletAppState and a minimal Scene to an application that is never started. It runs
 * one state update so both states initialize. It then checks that the scene hands out the very
 * PhysicsSpace object the Bullet state owns.
 */
package com.valdetra.lib3d.scene

import com.jme3.app.Application
import com.jme3.app.SimpleApplication
import com.jme3.app.state.AppState
import com.jme3.bullet.BulletAppState
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test

class SceneTest {
    @Test
    fun handsOutThePhysicsSpaceOfTheBulletAppState() {
        val app = object : SimpleApplication(*emptyArray<AppState>()) {
            override fun simpleInitApp() {}
        }
        // Every overridable hook is empty, so only Scene's own behaviour decides physicsSpace.
        val scene = object : Scene() {
            override fun onInitialize() {}
            override fun cleanup(app: Application) {}
            override fun onEnable() {}
            override fun onDisable() {}
        }
        val bullet = BulletAppState()
        app.stateManager.attach(bullet)
        app.stateManager.attach(scene)
        app.stateManager.update(0f)
        assertNotNull(scene.physicsSpace)
        assertSame(bullet.physicsSpace, scene.physicsSpace)
    }
}
