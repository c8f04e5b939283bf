/*
 * Holds launcher state shared with UI observers. Most values are LiveData seeded with defaults,
 * while skin readiness is a StateFlow whose mutable side stays private.
 */
package com.valdetra.launcher

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel : ViewModel() {
    /**
     * Starts false. Only setSkinReady changes it, and collectors read the public read-only view
     * below.
     */
    private val _skinReady = MutableStateFlow(false)
    val skinReady: StateFlow<Boolean> = _skinReady.asStateFlow()
    //最近任务的包名
    val mLastApp = MutableLiveData("")

    //是否自动分页
    val mTripAutoPager = MutableLiveData(true)

    //默认壁纸资源名
    val defWallpaper = MutableLiveData("wallpaper_def")

    //车身颜色
    val mVehicleColor = MutableLiveData(Color.parseColor("#FFDEDEDE"))

    //行车记录仪是否激活
    val isDvrActive = MutableLiveData(false)

    //360全景是否激活
    val is360Active = MutableLiveData(false)

    //Drawable类型壁纸
    val mWallPaperDrawable = MutableLiveData<Drawable>()

    //皮肤壁纸Map
    val skinWallpaper = MutableLiveData<MutableMap<String, Bitmap?>>(mutableMapOf())

    /**
     * Setting the value it already holds does not re-emit, because StateFlow compares values by
     * equality.
     */
    fun setSkinReady(isReady: Boolean) {
        _skinReady.value = isReady
    }
}
