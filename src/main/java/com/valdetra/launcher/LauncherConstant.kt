/*
 * Gathers the fixed package names, property and file keys, and permission lists that the launcher
 * refers to.
 */
package com.valdetra.launcher

object LauncherConstant {
    const val SHARED_FILE_NAME = "car_launcher"
    const val BT_APP = "com.valdetra.bt"
    const val CAR_LINK = "com.valdetra.carlink"
    const val RADIO_RES_PATH = "odm/app/cabinet.data"

    //行车记录仪
    const val VIDEO_DVR = "com.valdetra.doublecamera"
    const val VIDEO_360 = "com.valdetra.fourcamera2"

    val BROWSER_APPS = arrayListOf(
        "com.android.chrome", "com.baidu.browser.apps", "mark.via"
    )
    //启动器隐藏浏览器
    const val HIDE_BROWSER_ENABLE = "persist.syu.browser_hide"

    const val PERMISSION_RESULT_CODE = 200

    //画中画名称
    const val FLOAT_WINDOW_NAME = "Float_Window"

    /**
     * Held as an ArrayList, so any code that reaches this object can change its contents.
     */
    val pipfilter = arrayListOf(
        "com.android.calculator2",
        "com.android.settings",
        "com.sprd.logmanager",
        "com.google.android.googlequicksearchbox",
        "com.android.vending",
        "com.baidu.browser.apps",
        "com.android.chrome",
        "com.edog.car",
        "net.easyconn",
        "mark.via",
        "com.sstar.customizedmenu",
        "com.android.inputmethod.latin"
    )

    /**
     * Both are runtime permissions on Android, so declaring them in the manifest alone does not
     * grant them.
     */
    val requiredPermissions = arrayListOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}
