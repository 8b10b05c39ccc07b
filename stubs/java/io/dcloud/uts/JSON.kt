// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.JSON), written from the callers.
package io.dcloud.uts

import java.lang.reflect.Modifier

object JSON {
    /** Objects become UTSJSONObject, arrays UTSArray<Any?>; null when the text is no JSON. */
    fun parse(text: String): Any? = try {
        Parser(text).parseAll()
    } catch (e: Exception) {
        console.warn("JSON.parse failed:", e.message)
        null
    }

    fun stringify(value: Any?): String {
        val b = StringBuilder()
        write(b, value)
        return b.toString()
    }

    private fun isFunction(v: Any?) = v is Function<*> || v is UTSCallback

    private fun write(b: StringBuilder, v: Any?) {
        if (v == null || v === org.json.JSONObject.NULL) {
            b.append("null")
            return
        }
        when (v) {
            is String -> quote(b, v)
            is Char -> quote(b, v.toString())
            is Number -> {
                val d = v.toDouble()
                b.append(if (d.isNaN() || d.isInfinite()) "null" else jsNumber(v))
            }
            is Boolean -> b.append(v.toString())
            is UTSJSONObject -> writeMap(b, v.toMap())
            is UTSObject -> writeMap(b, fieldsOf(v))
            is Map<*, *> -> writeMap(b, v)
            is org.json.JSONObject, is org.json.JSONArray -> b.append(v.toString())
            is Collection<*> -> writeList(b, v)
            is Array<*> -> writeList(b, v.asList())
            is Enum<*> -> quote(b, v.name)
            else -> if (isFunction(v)) b.append("null") else quote(b, v.toString())
        }
    }

    private fun writeMap(b: StringBuilder, m: Map<*, *>) {
        b.append('{')
        var first = true
        for ((k, v) in m) {
            if (isFunction(v)) continue
            if (!first) b.append(',')
            first = false
            quote(b, "$k")
            b.append(':')
            write(b, v)
        }
        b.append('}')
    }

    private fun writeList(b: StringBuilder, l: Collection<*>) {
        b.append('[')
        var first = true
        for (v in l) {
            if (!first) b.append(',')
            first = false
            write(b, v)
        }
        b.append(']')
    }

    // Declared instance fields of a UTSObject subclass and its superclasses below UTSObject, superclass first.
    private fun fieldsOf(o: Any): Map<String, Any?> {
        val chain = ArrayList<Class<*>>()
        var c: Class<*>? = o.javaClass
        while (c != null && c != UTSObject::class.java && c != Any::class.java) {
            chain.add(0, c)
            c = c.superclass
        }
        val m = LinkedHashMap<String, Any?>()
        for (k in chain) {
            for (f in k.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.contains('$')) continue
                f.isAccessible = true
                m[f.name] = f.get(o)
            }
        }
        return m
    }

    private fun quote(b: StringBuilder, s: String) {
        b.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> b.append("\\\"")
                '\\' -> b.append("\\\\")
                '\n' -> b.append("\\n")
                '\r' -> b.append("\\r")
                '\t' -> b.append("\\t")
                '\b' -> b.append("\\b")
                '\u000C' -> b.append("\\f")
                else -> if (ch < ' ') b.append("\\u%04x".format(ch.code)) else b.append(ch)
            }
        }
        b.append('"')
    }

    private class Parser(private val s: String) {
        private var i = 0

        fun parseAll(): Any? {
            val v = value()
            ws()
            if (i != s.length) fail()
            return v
        }

        private fun fail(): Nothing = throw IllegalArgumentException("bad JSON at offset $i")

        private fun ws() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\r' || s[i] == '\n')) i++
        }

        private fun value(): Any? {
            ws()
            if (i >= s.length) fail()
            val c = s[i]
            return when {
                c == '{' -> obj()
                c == '[' -> arr()
                c == '"' -> str()
                c == 't' -> word("true", true)
                c == 'f' -> word("false", false)
                c == 'n' -> word("null", null)
                c == '-' || c in '0'..'9' -> num()
                else -> fail()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail()
            i += w.length
            return v
        }

        private fun obj(): UTSJSONObject {
            val o = UTSJSONObject()
            i++
            ws()
            if (i < s.length && s[i] == '}') {
                i++
                return o
            }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail()
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail()
                i++
                o[k] = value()
                ws()
                if (i >= s.length) fail()
                val c = s[i++]
                if (c == '}') return o
                if (c != ',') fail()
            }
        }

        private fun arr(): UTSArray<Any?> {
            val a = UTSArray<Any?>()
            i++
            ws()
            if (i < s.length && s[i] == ']') {
                i++
                return a
            }
            while (true) {
                a.add(value())
                ws()
                if (i >= s.length) fail()
                val c = s[i++]
                if (c == ']') return a
                if (c != ',') fail()
            }
        }

        private fun str(): String {
            i++
            val b = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                if (c == '"') return b.toString()
                if (c != '\\') {
                    b.append(c)
                    continue
                }
                if (i >= s.length) fail()
                when (val e = s[i++]) {
                    '"', '\\', '/' -> b.append(e)
                    'b' -> b.append('\b')
                    'f' -> b.append('\u000C')
                    'n' -> b.append('\n')
                    'r' -> b.append('\r')
                    't' -> b.append('\t')
                    'u' -> {
                        if (i + 4 > s.length) fail()
                        b.append(s.subSequence(i, i + 4).toString().toInt(16).toChar())
                        i += 4
                    }
                    else -> fail()
                }
            }
        }

        private fun num(): Number {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i] in '0'..'9' || s[i] == '.' || s[i] == 'e' || s[i] == 'E' || s[i] == '+' || s[i] == '-')) i++
            val t = s.subSequence(start, i).toString()
            if (t.none { it == '.' || it == 'e' || it == 'E' }) {
                val l = t.toLongOrNull()
                if (l != null) return if (l >= Int.MIN_VALUE && l <= Int.MAX_VALUE) l.toInt() else l
            }
            return jsNarrow(t.toDoubleOrNull() ?: fail())
        }
    }
}
