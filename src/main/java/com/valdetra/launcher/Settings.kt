/*
 * Reads and writes launcher options in the "car_launcher" SharedPreferences file: three boolean
 * flags and several app lists. Each list is stored as a JSON array string of objects with a "pkg"
 * field, plus "clazz" for ComponentName lists. Getters parse that string back and return an empty
 * or partial list when it is missing or malformed. Boolean setters write with commit, which blocks
 * until written, while list setters use apply, which returns at once. commonApps, commonApps1 and
 * the key-based getComponentNames/setComponentNames share one format, so the key-based pair can
 * read or overwrite the property lists when given their keys.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Settings (val context: Context) {

    /**
     * Lazy, so the preferences file is opened on first use rather than when Settings is
     * constructed.
     */
    val mSp: SharedPreferences by lazy {
        context.getSharedPreferences("car_launcher", Context.MODE_PRIVATE)
    }

    /**
     * 是否启用分屏的嵌入式应用功能（默认不启用）
     * @return true(启用) 或 false(不启用)
     */
    fun isEmbeddedEnable(): Boolean {
        return mSp.getBoolean(KEY_EMBEDDED_NAME, false)
    }

    /**
     * 设置(保存)是否启用分屏的嵌入式应用功能
     * @param enable true(启用) 或 false(不启用)
     */
    fun setEmbeddedEnable(enable: Boolean) {
        val editor = mSp.edit()
        editor.putBoolean(KEY_EMBEDDED_NAME, enable)
        // commit writes synchronously; its success result is ignored.
        editor.commit()
    }

    /**
     * 是否常用应用
     * @return true(启用) 或 false(不启用)
     */
    fun isCommonAppEnable(): Boolean {
        return mSp.getBoolean(KEY_COMMON_ENABLE_NAME, false)
    }

    /**
     * 设置(保存)常用应用
     * @param enable true(启用) 或 false(不启用)
     */
    fun setCommonAppEnable(enable: Boolean) {
        mSp.edit().putBoolean(KEY_COMMON_ENABLE_NAME, enable).commit()
    }

    /**
     * 多媒体高仿第三方（默认关闭）
      */
    fun isMediaExpand(): Boolean {
        return mSp.getBoolean(KEY_MEDIA_EXPAND, false)
    }

    /**
     * 设置(保存)多媒体高仿第三方
     * @param expand true(打开) 或 false(关闭)
     */
    fun setMediaExpand(expand: Boolean) {
        val editor = mSp.edit()
        editor.putBoolean(KEY_MEDIA_EXPAND, expand)
        editor.commit()
    }

    /**
     * 常用应用
     * @return 应用列表数组
     */
    var commonApps: MutableList<ComponentName> get() {
        // The default "" makes JSONArray throw, so a list never saved comes back empty.
        val value = mSp.getString(KEY_COMMON_APPS_NAME, "")
        val resultList = mutableListOf<ComponentName>()
        // A parse error mid-array stops the loop but keeps earlier entries:
        // [{"pkg":"a","clazz":"b"}, 5] returns one ComponentName because getJSONObject(1) throws.
        try {
            val sArray = JSONArray(value)
            val len = sArray.length()
            for (i in 0 until len) {
                val obj = sArray.getJSONObject(i)
                // Objects missing either field are skipped; [{"pkg":"a"}] yields an empty list.
                if (obj.has("pkg") && obj.has("clazz")) {
                    resultList.add(
                        ComponentName(
                            obj.getString("pkg"),
                            obj.getString("clazz")
                        )
                    )
                }
            }
        } catch (ex: Exception) {

        }

        return resultList
    }

    /**
     * 设置(保存)常用应用
     * @param list 应用列表数组
     */
    set(list) {
        // List order is kept and duplicates are written as they are.
        val sArray = JSONArray()
        list.forEach {
            val obj = JSONObject()
            obj.put("pkg", it.packageName)
            obj.put("clazz", it.className)
            sArray.put(obj)
        }

        // apply updates the in-memory copy at once, so an immediate get sees the new list even
        // before the disk write ends.
        mSp.edit().putString(KEY_COMMON_APPS_NAME, sArray.toString()).apply()
    }

    /**
     * 常用应用1
     * @return 应用列表数组
     */
    var commonApps1: MutableList<ComponentName> get() {
        // Same format and error handling as commonApps, under a separate key.
        val value = mSp.getString(KEY_COMMON_APPS_NAME_1, "")
        val resultList = mutableListOf<ComponentName>()
        try {
            val sArray = JSONArray(value)
            val len = sArray.length()
            for (i in 0 until len) {
                val obj = sArray.getJSONObject(i)
                if (obj.has("pkg") && obj.has("clazz")) {
                    resultList.add(
                        ComponentName(
                            obj.getString("pkg"),
                            obj.getString("clazz")
                        )
                    )
                }
            }
        } catch (ex: Exception) {

        }

        return resultList
    }

    /**
     * 设置(保存)常用应用1
     * @param list 应用列表数组
     */
    set(list) {
        val sArray = JSONArray()
        list.forEach {
            val obj = JSONObject()
            obj.put("pkg", it.packageName)
            obj.put("clazz", it.className)
            sArray.put(obj)
        }

        mSp.edit().putString(KEY_COMMON_APPS_NAME_1, sArray.toString()).apply()
    }


    /**
     * 可分屏的嵌入式应用
     */
    fun getEmbeddedApps(): MutableList<String> {
        val value = mSp.getString(KEY_EMBEDDED_APPS_NAME, "")
        val resultList = mutableListOf<String>()
        try {
            val sArray = JSONArray(value)
            val len = sArray.length()
            for (i in 0 until len) {
                val obj = sArray.getJSONObject(i)
                if (obj.has("pkg")) {
                    val pkg = obj.getString("pkg")
                    resultList.add(pkg)
                }
            }
        } catch (ex: Exception) {

        }

        // Removing duplicates through a HashSet loses the stored order; ["b","a","b"] returns two
        // entries in unspecified order.
        return ArrayList(resultList.toHashSet())
    }

    /**
     * 设置(保存)可分屏的嵌入式应用
     * @param list 应用数组
     */
    @Throws(JSONException::class)
    fun setEmbeddedApps(list: MutableList<String>) {
        // Only package names are stored, each wrapped in an object under "pkg" to match the reader
        // above.
        val sArray = JSONArray()
        list.forEach {
            val obj = JSONObject()
            obj.put("pkg", it)
            sArray.put(obj)
        }

        mSp.edit().apply {
            putString(KEY_EMBEDDED_APPS_NAME, sArray.toString())
            apply()
        }
    }

    /**
     * 根据key获取ComponentName数组
     */
    fun getComponentNames(key: String): List<ComponentName> {
        // The key is caller-chosen; passing KEY_COMMON_APPS_NAME reads the same list as
        // commonApps.
        val value = mSp.getString(key, "")
        val componentNames = mutableListOf<ComponentName>()
        try {
            val sArray = JSONArray(value)
            val len = sArray.length()
            for (i in 0 until len) {
                val obj = sArray.getJSONObject(i)
                if (obj.has("pkg") && obj.has("clazz")) {
                    componentNames.add(
                        ComponentName(
                            obj.getString("pkg"),
                            obj.getString("clazz")
                        )
                    )
                }
            }
        } catch (ex: Exception) { }

        return componentNames
    }

    /**
     * 根据key保存ComponentName数据
     */
    fun setComponentNames(key: String, list: List<ComponentName>) {
        // Overwrites whatever is stored under key; reusing a boolean key such as KEY_EMBEDDED_NAME
        // would make later getBoolean calls on it throw ClassCastException.
        val sArray = JSONArray()
        list.forEach {
            val obj = JSONObject()
            obj.put("pkg", it.packageName)
            obj.put("clazz", it.className)
            sArray.put(obj)
        }

        mSp.edit().apply {
            putString(key, sArray.toString())
            apply()
        }
    }

    /**
     * Keys shared by the accessors above; the *_APPS keys hold JSON strings and the others hold
     * booleans.
     */
    companion object {
        val KEY_EMBEDDED_NAME = "embedded_enable"
        val KEY_EMBEDDED_APPS_NAME = "embedded_apps"

        val KEY_COMMON_ENABLE_NAME = "common_app_enable"
        //常用应用
        val KEY_COMMON_APPS_NAME = "common_apps"
        val KEY_COMMON_APPS_NAME_1 = "common_apps_1"

        //多媒体高仿第三方
        val KEY_MEDIA_EXPAND = "media_expand"

    }
}
