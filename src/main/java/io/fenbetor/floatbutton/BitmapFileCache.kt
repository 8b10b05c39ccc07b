/*
 * Writes a Bitmap as a JPEG under the app's external pictures directory, in a screenshots folder,
 * so a caller can show the returned absolute path. Every save uses one fixed file name, so each
 * save replaces the previous image on disk, and lastFilePath remembers the path of the last
 * successful write. clear deletes only that fixed file, while clearAllFiles deletes every entry in
 * the folder; both reset the remembered path.
 */
package io.fenbetor.floatbutton

import android.content.Context
import android.graphics.Bitmap

import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap 文件缓存工具类
 * 
 * 功能：
 * - 将 Bitmap 保存为文件，供前端直接使用文件路径显示
 * - 每次保存时覆盖上一次的文件（使用固定文件名）
 */
object BitmapFileCache {
    
    private const val TAG = "BitmapFileCache"
    
    // 上一次保存的文件路径
    private var lastFilePath: String? = null
    
    /**
     * 保存 Bitmap 到文件
     * @return 文件路径，失败返回 null
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap): String? {
        try {
            val startTime = System.currentTimeMillis()
            
            val path = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            val screenshotsDir = File(path, "screenshots")
            
            // 确保目录存在
            if (!screenshotsDir.exists()) {
                screenshotsDir.mkdirs()
                console.log("BitmapFileCache: 创建目录: ${screenshotsDir.absolutePath}")
            }
            
            // 使用固定文件名 – 覆盖
            val file = File(screenshotsDir, "screenshot_latest.jpg")
            
            console.log("BitmapFileCache: 开始保存文件...")
            
            // 检查文件是否已存在
            if (file.exists()) {
                console.log("BitmapFileCache: 文件已存在，将覆盖")
            }
            
            // Opening the stream truncates any existing file, so the old image is gone before the
            // new one is written.
            val fos = FileOutputStream(file)
            
            // 压缩为 JPEG，quality=85
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            
            fos.flush()
            fos.close()
            
            val endTime = System.currentTimeMillis()
            
            console.log("BitmapFileCache: 文件保存成功")
            console.log("BitmapFileCache: 路径: ${file.absolutePath}")
            // Integer division truncates, so 1500 bytes is logged as 1KB.
            console.log("BitmapFileCache: 大小: ${file.length() / 1024}KB")
            console.log("BitmapFileCache: 耗时: ${endTime - startTime}ms")
            
            // 更新缓存
            lastFilePath = file.absolutePath
            
            return file.absolutePath
            
        } catch (e: java.lang.Exception) {
            console.log("BitmapFileCache: 保存文件异常: ${e.message}")
            e.printStackTrace()
            // Any exception during directory setup, opening or writing ends here, and the caller
            // sees null.
            return null
        }
    }
    
    /**
     * 获取上一次保存的文件路径
     */
    fun getLastFilePath(): String? {
        return lastFilePath
    }
    
    /**
     * 删除缓存文件并清除路径
     */
    fun clear(context: Context) {
        try {
            val path = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            val screenshotsDir = File(path, "screenshots")
            // Rebuilds the same fixed path that saveBitmapToFile uses instead of reading
            // lastFilePath.
            val file = File(screenshotsDir, "screenshot_latest.jpg")
            
            if (file.exists()) {
                file.delete()
                console.log("BitmapFileCache: 缓存文件已删除: ${file.absolutePath}")
            }
            
            // Reset even when no file existed, so getLastFilePath returns null afterwards.
            lastFilePath = null
        } catch (e: java.lang.Exception) {
            console.log("BitmapFileCache: 清除缓存文件异常: ${e.message}")
        }
    }
    
    /**
     * 清理所有历史截图文件
     */
    fun clearAllFiles(context: Context) {
        try {
            val path = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            val screenshotsDir = File(path, "screenshots")
            
            if (screenshotsDir.exists() && screenshotsDir.isDirectory) {
                // listFiles returns null on an I/O error, which the check below treats like an
                // empty folder.
                val files = screenshotsDir.listFiles()
                
                if (files != null && files.isNotEmpty()) {
                    console.log("BitmapFileCache: 清理所有截图文件，共 ${files.size} 个")
                    
                    for (file in files) {
                        file.delete()
                        console.log("BitmapFileCache: 已删除: ${file.name}")
                    }
                }
            }
            
            // Cleared whether or not any files were found.
            lastFilePath = null
        } catch (e: java.lang.Exception) {
            console.log("BitmapFileCache: 清理所有文件异常: ${e.message}")
        }
    }
}
