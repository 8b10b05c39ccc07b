package io.fenbetor.dict

import android.content.Context
import io.dcloud.uts.console
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * NER 桥接类
 *
 * 提供命名实体查询功能。
 * 读取 ner.bin 文件（4字节版本号 + 异或加密 + Zlib 压缩的 JSON），
 * 支持 ID 查询、名称查询、标签查询和模糊查询。
 *
 * ner.bin 格式：
 *   Offset 0-3: 版本号 (4 bytes, little-endian int32, 不加密)
 *   Offset 4+:  异或加密 + Zlib 压缩的 JSON UTF-8 数据
 *
 * JSON 格式：
 * [
 *   {"id": 整数ID, "n": "名称", "l": 标签, "e": "解释"},
 *   ...
 * ]
 *
 * 字段说明：
 *   id - 实体ID，整数类型
 *   n  - 实体名称
 *   l  - 标签值
 *   e  - 实体解释
 */
class NerBridge private constructor() {

    companion object {
        // 加密密钥（与 XOR 算法配合）
        private val XOR_KEY = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                          0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

        @Volatile
        private var instance: NerBridge? = null

        fun getInstance(): NerBridge {
            return instance ?: synchronized(this) {
                instance ?: NerBridge().also { instance = it }
            }
        }
    }

    /**
     * NER 实体数据类
     * @property id 实体ID，整数类型
     * @property name 实体名称
     * @property label 标签值
     * @property explains 实体解释
     */
    data class NerRecord(
        val id: Int,
        val name: String,
        val label: Int,
        val explains: String?
    ) {
        /**
         * 转换为原始字符串格式：id|label|name|explains
         */
        fun toRawString(): String {
            return "$id|$label|$name|${explains ?: ""}"
        }
    }

    // 版本号
    private var version: Int = 0

    // 实体列表
    private val entities = mutableListOf<NerRecord>()

    // ID -> 实体映射
    private val entityMap = mutableMapOf<Int, NerRecord>()

    // 名称（小写） -> 实体映射，用于按名称精确查询
    private val nameIndex = mutableMapOf<String, NerRecord>()

    // 标签 -> 实体ID列表 映射，用于按标签查询
    private val labelIndex = mutableMapOf<Int, MutableList<Int>>()

    // 是否已加载
    private var isLoaded = false
    private val loadLock = Any()

    /**
     * 查询 NER 数据
     * 支持四种查询模式：
     * - "byId": 按实体ID查询
     * - "byName": 按名称精确查询（不区分大小写）
     * - "byLabel": 按标签值查询（返回标签下所有实体的ID列表）
     * - "search": 模糊查询（返回最多20个匹配实体的JSON数组）
     * 
     * @param context Android Context
     * @param params JSON格式的参数 {"mode": "byId|byName|byLabel|search", "query": "查询内容"}
     * @param callback 回调函数，返回查询结果
     */
    fun queryNer(context: Context, params: String, callback: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject(params)
                val mode = json.getString("mode")
                val query = json.getString("query")

                val result = when (mode) {
                    "byId" -> getNerByIdInternal(context, query)
                    "byName" -> findNerByNameInternal(context, query)
                    "byLabel" -> findNersByLabelInternal(context, query)
                    "search" -> searchNerInternal(context, query)
                    else -> "{\"error\": \"Invalid mode: $mode\"}"
                }

                callback(result)

            } catch (e: Exception) {
                console.log("[NerBridge] queryNer 错误: ${e.message}")
                callback("{\"error\": \"${e.message}\"}")
            }
        }
    }

    /**
     * 按实体ID查询
     * @param context Android Context
     * @param id 实体ID（字符串形式）
     * @return 匹配的实体字符串，未找到返回 "_"
     */
    private fun getNerByIdInternal(context: Context, id: String): String {
        ensureLoaded(context)

        val intId = id.toIntOrNull() ?: return "_"
        val entity = entityMap[intId]
        return entity?.toRawString() ?: "_"
    }

    /**
     * 按名称精确查询（不区分大小写）
     * @param context Android Context
     * @param name 要查询的名称
     * @return 匹配的实体字符串，未找到返回 "_"
     */
    private fun findNerByNameInternal(context: Context, name: String): String {
        ensureLoaded(context)

        // 使用小写索引进行查询（不区分大小写）
        val entity = nameIndex[name.trim().lowercase()]
        return entity?.toRawString() ?: "_"
    }

    /**
     * 按标签值查询
     * 返回指定标签下所有实体的ID列表
     * @param context Android Context
     * @param label 标签值
     * @return 空格分隔的ID字符串，未找到返回空字符串
     */
    private fun findNersByLabelInternal(context: Context, label: String): String {
        ensureLoaded(context)

        val intLabel = label.toIntOrNull() ?: return ""
        val entityIds = labelIndex[intLabel] ?: return ""
        return entityIds.joinToString(" ")
    }

    /**
     * 模糊查询：对输入字符串（去除所有空白字符）与实体名称（去除所有空白字符）
     * 做忽略大小写、忽略空白字符、相互包含匹配，返回最多20个匹配实体的完整JSON数组字符串
     * @param context Android Context
     * @param query 查询关键词
     * @return 最多20个匹配实体的JSON数组字符串，无匹配返回 "[]"
     */
    private fun searchNerInternal(context: Context, query: String): String {
        ensureLoaded(context)

        val clean = query.trim().lowercase().replace(Regex("\\s+"), "")
        if (clean.isEmpty()) return "[]"

        // 遍历所有实体，筛选名称包含查询字符串或查询字符串包含名称的实体
        val results = mutableListOf<NerRecord>()
        for (entity in entities) {
            val entityNameLower = entity.name.lowercase().replace(Regex("\\s+"), "")
            if (entityNameLower == clean || entityNameLower.contains(clean) || clean.contains(entityNameLower)) {
                results.add(entity)
                if (results.size >= 20) break
            }
        }

        // 转换为 JSON 数组
        val jsonArray = JSONArray()
        for (entity in results) {
            val jsonObj = JSONObject()
            jsonObj.put("id", entity.id)
            jsonObj.put("name", entity.name)
            jsonObj.put("label", entity.label)
            jsonObj.put("explains", entity.explains ?: "")
            jsonArray.put(jsonObj)
        }

        return jsonArray.toString()
    }

    /**
     * 确保数据已加载
     */
    private fun ensureLoaded(context: Context) {
        if (isLoaded) return

        synchronized(loadLock) {
            if (isLoaded) return

            console.log("[NerBridge] 开始加载 ner.bin")

            val inputStream = context.assets.open("ner.bin")
            val fileBytes = inputStream.readBytes()
            inputStream.close()

            // 读取版本号 (offset 0-3, 不加密的 little-endian int32)
            val versionBytes = fileBytes.sliceArray(0..3)
            val buffer = ByteBuffer.wrap(versionBytes).order(ByteOrder.LITTLE_ENDIAN)
            version = buffer.int
            console.log("[NerBridge] 版本号: $version")

            // 读取加密的负载 (从 offset 4 开始)
            val encryptedPayload = fileBytes.sliceArray(4 until fileBytes.size)

            // 第一步：异或解密
            val zlibData = xorDecrypt(encryptedPayload)

            // 第二步：Zlib 解压
            val jsonBytes = zlibDecompress(zlibData)
            val jsonString = String(jsonBytes, Charsets.UTF_8)
            console.log("[NerBridge] JSON 长度: ${jsonString.length}")

            val jsonArray = JSONArray(jsonString)

            val tempEntities = mutableListOf<NerRecord>()

            for (i in 0 until jsonArray.length()) {
                val entityJson = jsonArray.getJSONObject(i)

                val id = entityJson.getInt("id")
                val name = entityJson.getString("n")
                val label = entityJson.getInt("l")
                val explains = entityJson.optString("e", "")

                tempEntities.add(NerRecord(id, name, label, explains))
            }

            // 更新实例数据
            entities.clear()
            entities.addAll(tempEntities)

            // 构建索引
            buildIndexes()

            isLoaded = true
            console.log("[NerBridge] 加载完成: ${tempEntities.size} 个实体")
        }
    }

    /**
     * 构建内存索引
     */
    private fun buildIndexes() {
        entityMap.clear()
        nameIndex.clear()
        labelIndex.clear()

        for (entity in entities) {
            // ID 索引
            entityMap[entity.id] = entity

            // 名称索引（小写，用于不区分大小写的精确查询）
            nameIndex[entity.name.lowercase()] = entity

            // 标签索引
            if (!labelIndex.containsKey(entity.label)) {
                labelIndex[entity.label] = mutableListOf()
            }
            labelIndex[entity.label]?.add(entity.id)
        }

        console.log("[NerBridge] 索引构建完成: entityMap=${entityMap.size}, nameIndex=${nameIndex.size}, labelIndex=${labelIndex.size}")
    }

    /**
     * XOR 解密
     */
    private fun xorDecrypt(data: ByteArray): ByteArray {
        val keyLen = XOR_KEY.size
        val result = ByteArray(data.size)

        for (i in data.indices) {
            result[i] = (data[i].toInt() xor XOR_KEY[i % keyLen].toInt()).toByte()
        }

        return result
    }

    /**
     * Zlib 解压
     */
    private fun zlibDecompress(data: ByteArray): ByteArray {
        val inflater = java.util.zip.Inflater()
        inflater.setInput(data)

        val outputStream = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)

        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            outputStream.write(buffer, 0, count)
        }

        inflater.end()
        return outputStream.toByteArray()
    }
}
