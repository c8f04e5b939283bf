/*
 * Despite the create names, each call returns a shared instance. The main model is a property of
 * the application. The other two come from its ViewModelProvider, which returns the same instance
 * per class.
 */
package com.valdetra.launcher.style

import com.valdetra.launcher.LauncherApplication
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel

/**
 * The car service's models for the screens: the ones that the application keeps for the whole
 * process.
 */
object ViewModelManager {
    fun createMainModel(): MainModel = LauncherApplication.me.mainModel

    fun createBluetoothModel(): BluetoothModel =
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)

    fun createSoundModel(): SoundModel = LauncherApplication.me.getViewModelProvider().get(SoundModel::class.java)
}
