// Stand-in for the WebView engine (Chromium) on the host: loads pages through the WebViewClient and runs their scripts with Rhino.
package io.fenbetor.englishbear

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val interfaces = LinkedHashMap<String, Any>()
    private var scope: ScriptableObject? = null
    private var title = ""
    private var generation = 0

    @Implementation
    override fun loadUrl(url: String) = loadUrl(url, emptyMap())

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>) {
        super.loadUrl(url, headers)
        navigate(url, true)
    }

    /** HTML given as data (as Chromium does): loaded as a page at the base URL, its scripts run. */
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        navigate(baseUrl ?: "about:blank", true, data ?: "")
    }

    @Implementation
    override fun goBack() {
        val before = canGoBack()
        super.goBack()
        if (before) navigate(url!!, false)
    }

    @Implementation
    override fun goForward() {
        val before = canGoForward()
        super.goForward()
        if (before) navigate(url!!, false)
    }

    @Implementation
    override fun reload() {
        super.reload()
        url?.let { navigate(it, false) }
    }

    @Implementation
    protected fun stopLoading() {
        generation++
    }

    @Implementation
    override fun getTitle(): String = title

    /** The engine takes the frame its parent gives (as View.setFrame does). */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val changed = view.left != left || view.top != top || view.right != right || view.bottom != bottom
        view.left = left; view.top = top; view.right = right; view.bottom = bottom
        return changed
    }

    /** The engine fills the size its parent gives (as View.onMeasure does). */
    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val m = android.view.View::class.java.getDeclaredMethod("setMeasuredDimension", Int::class.java, Int::class.java)
        m.isAccessible = true
        m.invoke(view, android.view.View.getDefaultSize(0, widthSpec), android.view.View.getDefaultSize(0, heightSpec))
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
    }

    @Implementation
    override fun removeJavascriptInterface(name: String) {
        super.removeJavascriptInterface(name)
        interfaces.remove(name)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Handler(Looper.getMainLooper()).post {
            val result = run(script)
            callback?.onReceiveValue(result)
        }
    }

    /** Fetches the page (as the engine would: the client's shouldInterceptRequest first) unless given, then runs its scripts. */
    private fun navigate(url: String, push: Boolean, data: String? = null) {
        val gen = ++generation
        Handler(Looper.getMainLooper()).post {
            if (gen != generation) return@post
            val client = webViewClient
            client?.onPageStarted(view, url, null)
            val request = request(url)
            val html = data ?: try {
                val intercepted = client?.shouldInterceptRequest(view, request)
                if (intercepted != null) {
                    if (intercepted.statusCode >= 400) client.onReceivedHttpError(view, request, intercepted)
                    intercepted.data?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                } else fetch(url, client, request)
            } catch (e: IOException) {
                client?.onReceivedError(view, request, error(e))
                if (gen == generation) client?.onPageFinished(view, url)
                return@post
            }
            if (gen != generation) return@post
            if (push) pushEntryToHistory(url)
            title = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)?.trim() ?: url
            newScope()
            for (m in Regex("<script[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(html)) run(m.groupValues[1])
            webChromeClient?.onReceivedTitle(view, title)
            webChromeClient?.onProgressChanged(view, 100)
            client?.onPageFinished(view, url)
        }
    }

    private fun fetch(url: String, client: android.webkit.WebViewClient?, request: WebResourceRequest): String {
        val uri = Uri.parse(url)
        val stream: InputStream = when {
            url.startsWith("file:///android_asset/") -> view.context.assets.open(url.removePrefix("file:///android_asset/"))
            uri.scheme == "file" -> File(uri.path!!).inputStream()
            uri.scheme == "http" || uri.scheme == "https" -> {
                val c = URL(url).openConnection() as HttpURLConnection
                if (c.responseCode >= 400) {
                    client?.onReceivedHttpError(view, request, android.webkit.WebResourceResponse("text/html", "utf-8", c.responseCode, "Error", emptyMap(), c.errorStream))
                    return ""
                }
                c.inputStream
            }
            url.startsWith("data:") -> Uri.decode(url.substringAfter(',')).byteInputStream()
            url == "about:blank" -> "".byteInputStream()
            else -> throw IOException("net::ERR_UNKNOWN_URL_SCHEME")
        }
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun error(e: IOException) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = e.toString()
    }

    private fun newScope() {
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            val s = cx.initStandardObjects()
            s.put("window", s, s)
            val document = NativeObject()
            document.put("title", document, title)
            s.put("document", s, document)
            val console = NativeObject()
            console.put("log", console, function { args -> println("[page] " + args.joinToString(" ") { Context.toString(it) }) })
            s.put("console", s, console)
            for ((name, obj) in interfaces) {
                val js = NativeObject()
                for (m in obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
                    m.isAccessible = true
                    js.put(m.name, js, function { args ->
                        val a = m.parameterTypes.mapIndexed { i, t -> convert(args.getOrNull(i), t) }
                        m.invoke(obj, *a.toTypedArray())
                    })
                }
                s.put(name, s, js)
            }
            scope = s
        } finally {
            Context.exit()
        }
    }

    /** Runs a script in the page; the answer as WebView gives it (JSON text, "null" for undefined or no page). */
    private fun run(script: String): String {
        val s = scope ?: return "null"
        val cx = Context.enter()
        return try {
            cx.optimizationLevel = -1
            val v = cx.evaluateString(s, script, "page", 1, null)
            if (v == null || v is Undefined) "null" else Context.toString(NativeJSON.stringify(cx, s, v, null, null))
        } catch (e: Exception) {
            println("[page] script error: ${e.message}")
            "null"
        } finally {
            Context.exit()
        }
    }

    private fun convert(v: Any?, t: Class<*>): Any? = when {
        v == null || v is Undefined -> null
        t == String::class.java -> Context.toString(v)
        t == Int::class.javaPrimitiveType -> Context.toNumber(v).toInt()
        t == Boolean::class.javaPrimitiveType -> Context.toBoolean(v)
        else -> v
    }

    private fun function(body: (Array<Any?>) -> Any?) = object : BaseFunction() {
        override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
            body(args) ?: Undefined.instance
    }
}
