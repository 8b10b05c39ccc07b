// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSJSONObject), written from the callers.
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSJSONObject() {
    private val hostMap = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = hostMap[key]

    fun getString(key: String): String? = hostMap[key] as? String

    fun getBoolean(key: String): Boolean? = hostMap[key] as? Boolean

    fun getNumber(key: String): Number? = hostMap[key] as? Number

    operator fun set(key: String, value: Any?) {
        hostMap[key] = value
    }

    fun toMap(): Map<String, Any?> = LinkedHashMap(hostMap)

    override fun toString(): String = JSON.stringify(this)

    /**
     * Host side: fill the declared fields of a subclass (the *OptionsJSONObject classes) from the JS object's
     * keys, converting each value with [hostConvert], and keep every key so get() sees it too.
     */
    fun assignFrom(src: Map<String, Any?>): UTSJSONObject {
        var c: Class<*>? = javaClass
        while (c != null && c != UTSJSONObject::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || f.isSynthetic || !src.containsKey(f.name)) continue
                f.isAccessible = true
                f.set(this, hostConvert(src[f.name], f.type))
            }
            c = c.superclass
        }
        hostMap.putAll(src)
        return this
    }

    fun assignFrom(src: UTSJSONObject): UTSJSONObject = assignFrom(src.hostMap)
}

/**
 * Host side: turn a parsed JS value into a value of [type] (a field or parameter type): numbers to the
 * numeric type, anything to a String, maps to (a subclass of) UTSJSONObject, lists to UTSArray.
 * A JS function must already be a UTSCallback.
 */
fun hostConvert(value: Any?, type: Class<*>): Any? {
    if (value == null) return null
    if (value is Number) {
        when (type.name) {
            "int", "java.lang.Integer" -> return value.toInt()
            "long", "java.lang.Long" -> return value.toLong()
            "double", "java.lang.Double" -> return value.toDouble()
            "float", "java.lang.Float" -> return value.toFloat()
            "short", "java.lang.Short" -> return value.toShort()
            "byte", "java.lang.Byte" -> return value.toByte()
        }
    }
    if (value is Boolean && type.name == "boolean") return value
    if (type.isInstance(value)) return value
    if (type == String::class.java) return if (value is Number) jsNumber(value) else value.toString()
    if (UTSJSONObject::class.java.isAssignableFrom(type) && (value is Map<*, *> || value is UTSJSONObject)) {
        val o = type.getDeclaredConstructor().newInstance() as UTSJSONObject
        @Suppress("UNCHECKED_CAST")
        return if (value is UTSJSONObject) o.assignFrom(value) else o.assignFrom(value as Map<String, Any?>)
    }
    if (type.isAssignableFrom(UTSArray::class.java) && value is Collection<*>) return UTSArray(value)
    throw IllegalArgumentException("cannot pass ${value.javaClass.name} as ${type.name}")
}
