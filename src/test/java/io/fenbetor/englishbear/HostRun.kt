package io.fenbetor.englishbear

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowAudioRecord
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The start (./run): does the uni-app runtime's part under Robolectric and prints every answer on its own line.
 * Not a test itself: `main` runs its one method through JUnit so that Robolectric can make the sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [io.fenbetor.pdftoimagebox.ShadowPdfRenderer::class, io.fenbetor.pdftoimagebox.ShadowPdfRenderer.ShadowPage::class, io.fenbetor.pdftoimagebox.ShadowPdfDocument::class])
class HostRun {

    @Test
    fun host() {
        val args = System.getProperty("host.args")!!.split('\u0000')
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setAppContext(activity.applicationContext)
        UTSAndroid.setUniActivity(if (System.getenv("RUN_NO_UNI_ACTIVITY") == null) activity else null)
        System.getenv("RUN_ASSETS")?.let { activity.assets.addAssetPath(it) }
        // the device's storage: the disk the sandbox lives on
        Environment.getExternalStorageDirectory().let { d ->
            d.mkdirs()
            ShadowStatFs.registerStats(d, (d.totalSpace / 4096).toInt(), (d.freeSpace / 4096).toInt(), (d.usableSpace / 4096).toInt())
        }
        System.getenv("RUN_GRANT")?.let { shadowOf(activity.application).grantPermissions(*it.split(',').toTypedArray()) }
        System.getenv("RUN_MIC")?.let { microphone(java.io.File(it).readBytes()) }
        HostSystem.activities.add(activity)
        System.getenv("RUN_GRANT")?.let { HostSystem.grants.addAll(it.split(',')) }
        when (args[0]) {
            "module" -> {
                val target = Class.forName(args[1]).getDeclaredConstructor().newInstance()
                calls(args.drop(2)) { name, input -> call(target.javaClass, target, name, input) }
            }
            "activity" -> {
                @Suppress("UNCHECKED_CAST")
                val started = Robolectric.buildActivity(Class.forName(args[1]) as Class<Activity>).setup().get()
                answer(null, mapOf("activity" to args[1], "finishing" to started.isFinishing))
            }
            "component" -> {
                val instance = UniSDKInstance(activity)
                val type = Class.forName(args[1])
                val component = type.constructors.first { it.parameterCount == 3 }
                    .newInstance(instance, AbsVContainer<Any>(), AbsComponentData<Any>())
                when (component) {
                    is UTSComponent<*> -> {
                        setProps(component, parse(args[2]) as Map<*, *>)
                        component.hostEventListener = { e, d -> answer("event $e", d) }
                        activity.setContentView(component.hostMount())
                    }
                    is UniComponent<*> -> {
                        // the runtime makes the host view first, places it, then hands the props
                        component.hostEventListener = java.util.function.BiConsumer { e, d -> answer("event $e", d) }
                        activity.setContentView(component.createView())
                        setProps(component, parse(args[2]) as Map<*, *>)
                    }
                }
                settle(true)
                calls(args.drop(3)) { name, input -> call(type, component, name, input) }
            }
            else -> {
                val index = Class.forName("uts.sdk.modules.${args[0]}.IndexKt")
                calls(args.drop(1)) { name, input -> call(index, null, name, input) }
            }
        }
        System.getenv("RUN_HOLD")?.toLongOrNull()?.let { hold ->
            val end = System.currentTimeMillis() + hold * 1000
            while (System.currentTimeMillis() < end) idleOnce()
        }
    }

    private fun calls(rest: List<String>, call: (String, Any?) -> Unit) {
        for (i in rest.indices step 2) {
            val input = parse(rest.getOrElse(i + 1) { "[]" })
            when (rest[i]) {
                // the uni activity gets this intent and resumes (a share to the app)
                "@intent" -> { activity.intent = intentOf(input as Map<*, *>); UTSAndroid.dispatchResume(); settle(false) }
                // the next activity started for a result answers {"resultCode":…, "data":{intent}}
                "@result" -> results.add(input as Map<*, *>)
                // a thread of the app dies of an uncaught exception with this message
                "@crash" -> Thread({ throw IllegalStateException(input.toString()) }, "crashing").apply { start(); join() }
                else -> call(rest[i], input)
            }
        }
    }

    private fun intentOf(m: Map<*, *>): Intent {
        val intent = Intent(m["action"] as String?)
        (m["data"] as String?)?.let { intent.data = Uri.parse(it) }
        (m["type"] as String?)?.let { intent.setDataAndType(intent.data, it) }
        ((m["extras"] as Map<*, *>?) ?: emptyMap<String, Any?>()).forEach { (k, v) ->
            fun item(x: Any?) = if (x is String && x.matches(Regex("^(file|content)://.*"))) Uri.parse(x) else x.toString()
            when (v) {
                is List<*> -> intent.putParcelableArrayListExtra(k as String, ArrayList(v.map { item(it) as? Uri }))
                is Boolean -> intent.putExtra(k as String, v)
                else -> when (val x = item(v)) { is Uri -> intent.putExtra(k as String, x); else -> intent.putExtra(k as String, x as String) }
            }
        }
        return intent
    }

    private fun describe(intent: Intent): Map<String, Any?> = intent.component?.let { mapOf("class" to it.className) }.orEmpty() + mapOf(
        "action" to intent.action, "type" to intent.type, "data" to intent.dataString,
        "extras" to intent.extras?.let { b -> b.keySet().associateWith { k -> b.get(k).let { if (it is Intent) describe(it) else if (it is Array<*>) it.toList() else it?.toString() } } },
    )

    /** Calls the export or method [name] the way the JS bridge would, then waits for its answers. */
    private fun call(type: Class<*>, target: Any?, name: String, input: Any?) {
        if (HostSystem.user(name, input)) { settle(false); return }
        val candidates = type.methods.filter { it.name == name }
        require(candidates.isNotEmpty()) { "no export or method $name in ${type.name}" }
        val values = if (input is List<*>) input else listOf(input)
        val method = candidates.firstOrNull { m -> m.parameterTypes.count { !isCallback(it) } == values.size } ?: candidates.first()
        val before = answerCount
        var next = 0
        val argv = method.parameterTypes.mapIndexed { i, t ->
            if (isCallback(t)) convert(null, t, "arg$i") else convert(values.getOrNull(next++), t, "arg$i")
        }
        val result = try {
            method.invoke(target, *argv.toTypedArray())
        } catch (e: InvocationTargetException) {
            answer("error", e.targetException.toString()); null
        }
        if (method.returnType != Void.TYPE && result != Unit) answer(null, result)
        settle(method.parameterTypes.any { isCallback(it) || UTSJSONObject::class.java.isAssignableFrom(it) } && answerCount == before)
    }

    private fun isCallback(t: Class<*>) =
        UTSCallback::class.java.isAssignableFrom(t) || Function::class.java.isAssignableFrom(t) ||
            t.name == "io.dcloud.feature.uniapp.bridge.UniJSCallback"

    private fun convert(value: Any?, t: Class<*>, name: String): Any? = when {
        UTSCallback::class.java.isAssignableFrom(t) -> UTSCallback { args -> record(name, args) }
        t.isInterface && (Function::class.java.isAssignableFrom(t) || t.name.endsWith("Callback")) ->
            Proxy.newProxyInstance(t.classLoader, arrayOf(t)) { proxy, m, a ->
                when (m.name) {
                    "toString" -> "callback $name"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === a?.get(0)
                    else -> { record(name, a ?: emptyArray()); if (m.returnType == Void.TYPE) null else Unit }
                }
            }
        UTSJSONObject::class.java.isAssignableFrom(t) -> {
            val obj = t.getDeclaredConstructor().newInstance() as UTSJSONObject
            fill(obj, (value as? Map<*, *>) ?: emptyMap<String, Any?>())
            obj
        }
        value == null -> null
        t == String::class.java -> if (value is String) value else JSON.stringify(value)
        t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> (value as Number).toInt()
        t == Long::class.javaPrimitiveType || t == Long::class.javaObjectType -> (value as Number).toLong()
        t == Double::class.javaPrimitiveType || t == Double::class.javaObjectType -> (value as Number).toDouble()
        t == Float::class.javaPrimitiveType || t == Float::class.javaObjectType -> (value as Number).toFloat()
        t == Boolean::class.javaPrimitiveType || t == Boolean::class.javaObjectType -> value as Boolean
        t.name == "com.alibaba.fastjson.JSONObject" || t.name == "com.alibaba.fastjson.JSONArray" ->
            t.getMethod("parse", String::class.java).invoke(null, JSON.stringify(value))
        value is List<*> && io.dcloud.uts.UTSArray::class.java.isAssignableFrom(t) -> io.dcloud.uts.UTSArray(value)
        value is Map<*, *> -> JSON.parse(JSON.stringify(value))
        value is List<*> && t.isAssignableFrom(io.dcloud.uts.UTSArray::class.java) -> io.dcloud.uts.UTSArray<Any?>().apply { addAll(value) }
        else -> value
    }

    /** Fills an options object as the runtime does: every field from the JS object, every callback field answered. */
    private fun fill(obj: UTSJSONObject, map: Map<*, *>) {
        var c: Class<*> = obj.javaClass
        while (c != UTSJSONObject::class.java) {
            for (f in c.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                if (isCallback(f.type)) f.set(obj, convert(null, f.type, f.name))
                else if (map.containsKey(f.name)) f.set(obj, convert(map[f.name], f.type, f.name))
            }
            c = c.superclass
        }
        for ((k, v) in map) obj[k.toString()] = v
    }

    private fun setProps(component: Any, props: Map<*, *>) {
        for ((key, value) in props) {
            val setter = component.javaClass.methods.firstOrNull { m ->
                m.getAnnotation(com.taobao.weex.ui.component.WXComponentProp::class.java)?.name == key ||
                    m.getAnnotation(io.dcloud.feature.uniapp.ui.component.UniComponentProp::class.java)?.name == key
            }
            if (setter != null) { setter.invoke(component, convert(value, setter.parameterTypes[0], key.toString())); continue }
            var c: Class<*>? = component.javaClass
            while (c != null) {
                val f = c.declaredFields.firstOrNull { it.name == key }
                if (f != null) { f.isAccessible = true; f.set(component, convert(value, f.type, f.name)); break }
                c = c.superclass
            }
        }
    }

    private fun record(name: String, args: Array<out Any?>) = answer(null, if (args.size == 1) args[0] else args.toList())

    private fun answer(label: String?, value: Any?) {
        answerCount++
        val text = if (value is String) value else JSON.stringify(value)
        println(if (label == null) text else "$label $text")
        System.out.flush()
    }

    /** Runs the main looper until answers stop coming (or, when [awaitFirst], until the first one comes). */
    private fun settle(awaitFirst: Boolean) {
        val wait = (System.getenv("RUN_WAIT")?.toLongOrNull() ?: 20) * 1000
        val start = System.currentTimeMillis()
        var seen = answerCount
        var last = start
        while (System.currentTimeMillis() - start < wait) {
            idleOnce()
            val now = System.currentTimeMillis()
            if (answerCount != seen) { seen = answerCount; last = now }
            val quiet = now - last
            if (awaitFirst && seen == 0) continue
            if (quiet > 1500) break
        }
    }

    /** The microphone: plays a 16 kHz mono PCM16 file (WAV header skipped) in real time, then silence. */
    private fun microphone(bytes: ByteArray) {
        var pos = if (bytes.size > 44 && String(bytes, 0, 4) == "RIFF") 44 else 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                java.util.Arrays.fill(b, off, off + size, 0)
                val n = minOf(size, bytes.size - pos).coerceAtLeast(0)
                System.arraycopy(bytes, pos, b, off, n); pos += n
                if (blocking) Thread.sleep(size * 1000L / 32000)
                return size
            }
        })
    }

    private fun idleOnce() {
        HostSystem.step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
        // the starts the system left to the host: printed, and a picker answered with the next @result
        while (true) {
            val (intent, requestCode) = HostSystem.started.removeFirstOrNull() ?: break
            answer("started", describe(intent))
            if (requestCode >= 0) results.removeFirstOrNull()?.let { r ->
                val data = (r["data"] as Map<*, *>?)?.let { intentOf(it) }
                UTSAndroid.dispatchActivityResult(requestCode, (r["resultCode"] as Number?)?.toInt() ?: Activity.RESULT_OK, data)
            }
        }
    }

    private lateinit var activity: Activity
    private val results = ArrayDeque<Map<*, *>>()

    companion object {
        private var answerCount = 0

        private fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

        private fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("host.args", args.joinToString("\u0000"))
            val result = JUnitCore().run(HostRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
