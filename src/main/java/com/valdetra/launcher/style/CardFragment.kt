/*
 * Style fragment base that adds an overridable bindId, default 0, plus one lazily created
 * BluetoothModel and MainModel for each fragment instance.
 */
package com.valdetra.launcher.style

import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

abstract class CardFragment : StyleFragment {
    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    open val bindId: Int = 0

    val bluetoothModel: BluetoothModel by lazy { BluetoothModel() }
    val mainModel: MainModel by lazy { MainModel() }
}
