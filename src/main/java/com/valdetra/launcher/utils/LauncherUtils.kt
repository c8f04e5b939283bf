/*
 * Gathers standalone helpers that share no state. The unzip helper runs all of its file work on
 * the IO dispatcher and signals failure with an empty string instead of throwing. Night mode is
 * read from system properties first, and the configuration is checked only in the automatic case.
 */
package com.valdetra.launcher.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import com.valdetra.utils.Utils

import syu.utils.FileUtils

/**
 * Tests FLAG_DEBUGGABLE on the app's own ApplicationInfo; any exception yields false.
 */
fun isApkInDebug(context: Context): Boolean {
    return try {
        val info = context.applicationInfo
        (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    } catch (_: Exception) {
        false
    }
}

/**
 * Extracts only the entries under folderInZip into cacheDir/folderInZip and returns that
 * directory's path. It returns an empty string when the zip is missing, when the folder holds no
 * files, or when extraction throws. If FileUtils reports that the target already exists, its path
 * is returned and nothing is extracted.
 */
suspend fun unzipFolderFromZipToCache(context: Context, zipPath: String, folderInZip: String): String {
    // 使用 withContext(Dispatchers.IO) 将所有文件操作完整地移入IO线程
    return withContext(Dispatchers.IO) {
        val sourceFile = File(zipPath)
        if (!sourceFile.exists()) {
            Log.w("UnzipUtil", "Zip file not found at: $zipPath")
            return@withContext "" // 提前返回一个空字符串表示失败
        }

        val targetDir = File(context.cacheDir, folderInZip)

        // 复用路径，避免重复解压
        if (FileUtils.exists(targetDir.path)) {
            return@withContext targetDir.path
        }

        // Ensures exactly one trailing slash, so "skin" and "skin/" both match "skin/a.png" but
        // not "skins/a.png".
        val normalizedFolderPath = folderInZip.trimEnd('/') + "/"
        var itemsExtracted = false

        try {
            ZipInputStream(sourceFile.inputStream()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val entryName = entry.name

                    if (entryName.startsWith(normalizedFolderPath)) {
                        if (!entry.isDirectory) {
                            // The directory is created on the first file found, so a folder with
                            // no files leaves nothing behind.
                            if (!itemsExtracted) {
                                targetDir.mkdirs()
                                itemsExtracted = true
                            }

                            val relativePath = entryName.removePrefix(normalizedFolderPath)
                            if (relativePath.isNotEmpty()) {
                                val newFile = File(targetDir, relativePath)
                                // 忽略指向目标目录之外的条目
                                if (newFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                                    newFile.parentFile?.mkdirs()

                                    FileOutputStream(newFile).use { fos ->
                                        zis.copyTo(fos)
                                    }
                                }
                            }
                        }
                    }

                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // 函数返回值：如果成功则返回路径，失败则返回空字符串
            if (itemsExtracted) targetDir.path else {
                Log.w("UnzipUtil", "Folder '$folderInZip' not found or is empty in zip file: $zipPath")
                ""
            }

        } catch (e: Exception) {
            Log.e("UnzipUtil", "Error unzipping folder '$folderInZip' from '$zipPath'", e)
            // Partial output is removed only if this call already created the directory.
            if (itemsExtracted) {
                targetDir.deleteRecursively()
            }
            "" // 出现异常时也返回空字符串
        }
    } // withContext 块结束
}

/**
 * When the auto-theme property is "1", the configuration's night flag decides; otherwise any
 * theme-mode value other than "0" counts as night.
 */
fun isCurrentNightMode(context: Context): Boolean {
    return if (Utils.getPropForString("persist.syu.autotheme", "0") == "1") {//自动
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    } else
        Utils.getPropForString("persist.syu.thememode", "0") != "0"

}

/**
 * Draws the drawable at its intrinsic width and height onto a new ARGB_8888 bitmap.
 */
fun drawable2Bitmap(drawable: Drawable): Bitmap? {
    val bitmap: Bitmap = Bitmap.createBitmap(
        drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888
    )
    val canvas: Canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
    drawable.draw(canvas)
    return bitmap
}

fun getSkinDrawable(resName: String): Drawable? {
    return SkinCore.skinCore().skinDelegate.getDrawable(resName, "drawable")
}
