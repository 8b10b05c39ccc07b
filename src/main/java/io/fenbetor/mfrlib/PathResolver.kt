/*
 * Turns a model reference into an absolute file path. An existing absolute path is returned as it
 * is. Otherwise assets are searched, first by the given file's base name and then by the model
 * type. A found asset is copied into the mfr_models folder under the app cache, so callers always
 * get a real file. The cached copy is reused when its length equals the asset stream's available()
 * count. cleanupCache removes only the files in that folder whose names start with decrypted_.
 */
package io.fenbetor.mfrlib

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 路径解析工具
 * 
 * 智能解析模型路径，支持失败回退
 */
object PathResolver {
    
    private const val TAG = "PathResolver"
    
    /**
     * 解析 AI 模型路径
     * 
     * 回退策略：
     * 1. 优先使用提供的路径
     * 2. 如果路径不存在或未提供，尝试从 assets 查找
     * 3. 如果仍未找到，返回 null（记录日志）
     * 
     * @param context 应用上下文
     * @param path 模型路径（可能为 null）
     * @param modelType 模型类型（用于日志及 assets 默认查找）
     * @param fileExtension 文件扩展名（用于 assets 查找）
     * @return 解析后的模型路径（可能为 null）
     */
    fun resolveModelPath(
        context: Context,
        path: String?,
        modelType: String,
        fileExtension: String
    ): String? {
        // 1. 如果未提供路径，尝试从 assets 查找
        if (path == null) {
            // With no path there is no base name to try, so only the modelType name is searched.
            Log.w(TAG, "⚠️ 未提供 $modelType 路径，尝试从 assets 查找...")
            return findModelInAssets(context, modelType, fileExtension)
        }
        
        // 2. 如果是绝对路径且文件存在，直接使用
        if (path.startsWith("/") && File(path).exists()) {
            Log.i(TAG, "✅ 找到模型: $path")
            return path
        }
        
        // 路径不可用，尝试按文件名从 assets 查找
        Log.w(TAG, "⚠️ 路径不存在或不是绝对路径: $path")
        Log.i(TAG, "🔍 尝试从 assets 中查找...")
        
        // The directory and the last extension are dropped: "/data/x/face.v2.onnx" gives
        // "face.v2", which is then looked up as "face.v2.onnx" when fileExtension is onnx.
        val fileName = File(path).name.substringBeforeLast(".")
        val assetsPath = findModelInAssets(context, fileName, fileExtension)
        
        if (assetsPath != null) {
            Log.i(TAG, "✅ 从 assets 找到: $assetsPath")
            return assetsPath
        }
        
        // 3. 尝试使用默认路径
        val defaultPath = findModelInAssets(context, modelType, fileExtension)
        if (defaultPath != null) {
            Log.i(TAG, "✅ 从 assets 找到默认模型: $defaultPath")
            return defaultPath
        }
        
        Log.e(TAG, "❌ 无法找到模型: $modelType")
        return null
    }
    
    /**
     * 从 assets 目录查找模型文件
     * 
     * 查找顺序：
     * 1. assets/models/mfr/
     * 2. assets/mfr/
     * 3. assets/models/
     * 4. assets/
     */
    private fun findModelInAssets(
        context: Context,
        modelName: String,
        fileExtension: String
    ): String? {
        val fileName = "$modelName.$fileExtension"
        // The first asset that opens wins, so a file under models/mfr hides one with the same name
        // at the asset root.
        val searchPaths = listOf(
            "models/mfr/$fileName",
            "mfr/$fileName",
            "models/$fileName",
            fileName
        )
        
        for (assetPath in searchPaths) {
            // open throws when the asset is missing, and a failed copy throws too; both cases fall
            // through to the next candidate.
            try {
                val inputStream = context.assets.open(assetPath)
                Log.i(TAG, "📦 在 assets 找到: $assetPath")
                
                // 复制到缓存目录
                val cacheDir = File(context.cacheDir, "mfr_models")
                cacheDir.mkdirs()
                
                // The cache file uses only the bare file name, so assets with the same name in
                // different folders share one cache entry.
                val cacheFile = File(cacheDir, fileName)
                
                if (!cacheFile.exists()) {
                    // 复制文件
                    copyAssetToFile(inputStream, cacheFile)
                    inputStream.close()
                } else {
                    // 如果缓存文件已存在且大小相同，直接使用
                    val assetSize = inputStream.available().toLong()
                    inputStream.close()
                    if (cacheFile.length() == assetSize) {
                        Log.i(TAG, "   文件已存在，跳过复制")
                        return cacheFile.absolutePath
                    }
                    
                    Log.i(TAG, "   文件大小不一致，重新复制")
                    cacheFile.delete()
                    // The first stream was closed after reading available(), so a new one is
                    // opened for the copy.
                    context.assets.open(assetPath).use { copyAssetToFile(it, cacheFile) }
                }
                
                Log.i(TAG, "   ✅ 复制到: ${cacheFile.absolutePath}")
                return cacheFile.absolutePath
                
            } catch (e: Exception) {
                // 文件不存在或复制失败，继续查找下一个路径
                continue
            }
        }
        
        Log.w(TAG, "❌ assets 中未找到: $fileName")
        return null
    }
    
    /**
     * 复制 asset 文件到本地文件
     */
    @Throws(IOException::class)
    private fun copyAssetToFile(inputStream: InputStream, outputFile: File) {
        FileOutputStream(outputFile).use { output ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // Copies in 8192-byte chunks until read returns -1. The caller opens and closes the
            // input stream.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
        }
    }
    
    /**
     * 清理缓存目录
     */
    fun cleanupCache(context: Context) {
        val cacheDir = File(context.cacheDir, "mfr_models")
        if (cacheDir.exists()) {
            // listFiles returns null if the folder cannot be listed; the ?. then skips the loop.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("decrypted_")) {
                    file.delete()
                    Log.i(TAG, "🗑️ 删除临时文件: ${file.name}")
                }
            }
        }
    }
}
