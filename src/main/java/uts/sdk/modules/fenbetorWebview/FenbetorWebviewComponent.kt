/*
 * A uni-app UTS native component that hosts a FenbetorWebView inside a white FrameLayout and
 * exposes its navigation, scripting, cookie, cache, snapshot, user-agent and book-asset operations
 * as JS methods. NVLoad builds the container, and NVLayouted schedules initWebView 50 ms later.
 * initWebView sizes the container from the width and height props (dp converted to px), creates
 * the webview, wires callbacks that cache the latest message, load info, error and progress and
 * emit "message", "load" and "error" events, and then loads src. Prop setters store each value and
 * dispatch it to the watchers registered in $init, which reload the URL, toggle title updates or
 * resize once the webview exists. Methods that forward to the webview first check it for null and
 * either warn, do nothing or give the callback a default value; NVBeforeUnload destroys the
 * webview and clears it.
 */
package uts.sdk.modules.fenbetorWebview

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

/**
 * 网页组件类
 */
open class FenbetorWebviewComponent(
	instance: UniSDKInstance,
	parent: AbsVContainer<*>,
	componentData: AbsComponentData<*>
) : UTSComponent<FrameLayout>(instance, parent, componentData){
	/**
	 * Set only by NVLoad; initWebView and resize return early while it is still null.
	 */
	var container: FrameLayout? = null

	/**
	 * 创建承载 WebView 的容器
	 */
	override open fun NVLoad(): FrameLayout {
		val frameLayout = FrameLayout(this.`$androidContext`!!)
		frameLayout.visibility = View.VISIBLE
		frameLayout.setBackgroundColor(Color.WHITE)
		// 设置宽高为match_parent
		frameLayout.layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		)
		this.container = frameLayout
		// The view has not been measured yet at this point, so both logged sizes are normally 0.
		console.log("[fenbetor-webview] FrameLayout container created, size:", frameLayout.getWidth(), "x", frameLayout.getHeight())
		return frameLayout
	}

	override open fun NVLayouted() {
		if (this.container != null) {
            console.log("[fenbetor-webview] NVLayouted, container size:", this.container!!.getWidth(), "x", this.container!!.getHeight())
			// Runs initWebView 50 ms after layout rather than inline; if NVLayouted fires again,
			// the webview-null check in initWebView rejects the second call.
			setTimeout(fun(){
				this.initWebView()
			}, 50)
		}
	}

	/**
	 * Clearing the field after destroy sends later JS calls into their "not initialized" branches
	 * instead of reaching a destroyed view.
	 */
	override open fun NVBeforeUnload() {
		if (this.webview != null) {
			this.webview!!.destroy()
			this.webview = null
		}
	}

	@JSMethod(uiThread = false)
	public fun initWebView() {
		if (this.container == null) {
			return
		}
		
		if (this.webview != null) {
			console.warn("[fenbetor-webview] WebView already initialized")
			return
		}
		
		val actualWidth = if (this.width > 0) this.width else this.container!!.getWidth()
		val actualHeight = if (this.height > 0) this.height else this.container!!.getHeight()
		
		// Converts only the dimensions given as props. For example, width 300 at density 2.75
		// gives Math.round(825.0) = 825 px; a prop left at 0 keeps the MATCH_PARENT value set in
		// NVLoad.
		if (this.width > 0 || this.height > 0) {
			// get device density and convert dp to px
			val displayMetrics = (this.`$androidContext`!!).resources.getDisplayMetrics()
			val density = displayMetrics.density
			console.log("displayMetrics", displayMetrics)
			// NVLoad installed FrameLayout.LayoutParams; the cast throws ClassCastException if
			// another type has replaced them.
			val layoutParams = this.container!!.layoutParams as FrameLayout.LayoutParams
			console.log("layoutParams1", layoutParams)
			
			if (this.width > 0) {
				layoutParams.width = (Math.round(this.width * density)).toInt()
				console.log("width set to:", Math.round(this.width * density))
			}
			if (this.height > 0) {
				layoutParams.height = (Math.round(this.height * density)).toInt()
				console.log("height set to:", Math.round(this.height * density))
			}
			console.log("layoutParams", layoutParams)
			// Reassigning the params, not just mutating the object, is what makes Android request
			// a new layout with the changed size.
			this.container!!.layoutParams = layoutParams
			console.log("[fenbetor-webview] Container size set to:", this.width, "dp x", this.height, "dp (density:", density, ")")
		}
		
		// All callbacks are registered after construction but before loadUrl below, so the first
		// page load's events reach these handlers.
		this.webview = FenbetorWebView(this.container!!, this.`$androidContext`!!)
		console.log("[fenbetor-webview] WebView instance created, setting callbacks...")
		
		// 设置回调函数，传递原始事件数据
		this.webview!!.setRawMessageCallback(fun(rawData: String) {
			// Cached for getLastMessage and reset to "" by clearLastMessage; the event payload has
			// the shape {data: rawData}.
			this.lastMessage = rawData
			// 传递 {data: rawData} 格式
			this.`$emit`("message", _uO("data" to rawData))
		})
		console.log("[fenbetor-webview] Message callback set")
		
		this.webview!!.setLoadCallback(fun() {
			// 尝试获取当前加载信息
			try {
				// If reading or parsing the info throws, lastLoadInfo falls back to {type:
				// "load"}; either way the emitted load event carries an empty object.
				val info = this.webview!!.getCurrentInfo()
				this.lastLoadInfo = JSON.parse(info)
			} catch (e: Throwable) {
				this.lastLoadInfo = _uO("type" to "load")
			}
			this.`$emit`("load", _uO())
		})
		console.log("[fenbetor-webview] Load callback set")
		
		this.webview!!.setErrorCallback(fun(error: String) {
			// Kept until clearLastError sets it back to null; the event nests the text as {detail:
			// {message: error}}.
			this.lastError = error
			// 传递 {detail: {message: error}} 格式
			this.`$emit`("error", _uO("detail" to _uO("message" to error)))
		})
		console.log("[fenbetor-webview] Error callback set")
		
		// Set progress callback if available
		try {
			// Wrapped in try so that a failure here only logs, and the updateTitle and initial
			// loadUrl steps still run.
			this.webview!!.setProgressCallback(fun(progress: Number) {
				this.loadProgress = progress
			})
			console.log("[fenbetor-webview] Progress callback set")
		} catch (e: Throwable) {
			console.error("[fenbetor-webview] Failed to set progress callback:", e)
		}
		
		// 设置updateTitle参数
		this.webview!!.setUpdateTitle(this.updateTitle)
		
		// An empty src skips the initial load; a src set later is loaded through the watcher
		// registered in $init.
		if (this.src != null && this.src != "") {
			this.webview!!.loadUrl(this.src)
		}
		
		if (this.width > 0 || this.height > 0) {
			setTimeout(fun(){
			}, 100)
		}
	}

	@JSMethod(uiThread = false)
	public fun evalJS(script: String) {
		if (this.webview != null) {
			this.webview!!.evalJS(script)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	@JSMethod(uiThread = false)
	public fun goBack() {
		console.log("[fenbetor-webview] goBack called, webview:", this.webview)
		if (this.webview != null) {
			this.webview!!.goBack()
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	@JSMethod(uiThread = false)
	public fun goForward() {
		console.log("[fenbetor-webview] goForward called, webview:", this.webview)
		if (this.webview != null) {
			this.webview!!.goForward()
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	@JSMethod(uiThread = false)
	public fun reload() {
		console.log("[fenbetor-webview] reload called, webview:", this.webview)
		if (this.webview != null) {
			this.webview!!.reload()
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	@JSMethod(uiThread = false)
	public fun stopLoading() {
		if (this.webview != null) {
			this.webview!!.stopLoading()
		}
	}

	@JSMethod(uiThread = false)
	public fun loadUrl(url: String) {
		console.log("[fenbetor-webview] loadUrl called, url:", url, "webview:", this.webview)
		if (this.webview != null) {
			this.webview!!.loadUrl(url)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	@JSMethod(uiThread = false)
	public fun getCurrentInfo(callback: (info: String) -> Unit) {
		console.log("[fenbetor-webview] getCurrentInfo called in index.vue, webview:", this.webview)
		if (this.webview != null) {
			try {
				val result = this.webview!!.getCurrentInfo()
				console.log("[fenbetor-webview] getCurrentInfo in index.vue, result:", result, "type:", UTSAndroid.`typeof`(result))
				if (UTSAndroid.`typeof`(result) == "string") {
					console.log("[fenbetor-webview] Calling callback with result")
					callback(result as String)
					console.log("[fenbetor-webview] Callback called")
				} else {
					console.warn("[fenbetor-webview] getCurrentInfo returned non-string, converting:", result)
					val resultStr = if (result != null) result.toString() else "{\"url\":\"\",\"title\":\"\"}"
					console.log("[fenbetor-webview] Calling callback with converted result")
					callback(resultStr)
					console.log("[fenbetor-webview] Callback called")
				}
			} catch (e: Throwable) {
				console.error("[fenbetor-webview] Error in getCurrentInfo:", e)
				callback("{\"url\":\"\",\"title\":\"\"}")
			}
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
			callback("{\"url\":\"\",\"title\":\"\"}")
		}
	}

	@JSMethod(uiThread = false)
	public fun getNavigationState(callback: (canGoBack: Boolean, canGoForward: Boolean) -> Unit) {
		if (this.webview != null) {
			// Hands the caller's callback straight to the webview; with no webview it reports
			// (false, false) immediately.
			this.webview!!.getNavigationState(callback)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
			callback(false, false)
		}
	}

	/**
	 * 重新计算尺寸并更新WebView
	 */
	@JSMethod(uiThread = false)
	public fun resize() {
		if (this.webview == null) {
			console.warn("[fenbetor-webview] WebView not initialized")
			return
		}

		if (this.container == null) {
			console.warn("[fenbetor-webview] Container is null")
			return
		}

		// 优先使用属性尺寸（dp 转 px），否则从容器获取
		val density = (this.`$androidContext`!!).resources.getDisplayMetrics().density
		// Uses px values here, unlike the dp props. For example, with width 0 and a 1080 px wide
		// container, actualWidth is 1080.
		val actualWidth = if (this.width > 0) Math.round(this.width * density) else this.container!!.getWidth()
		val actualHeight = if (this.height > 0) Math.round(this.height * density) else this.container!!.getHeight()

		// If both props are 0 and the container is still 0x0, nothing is changed and only a
		// warning is logged.
		if (actualWidth > 0 || actualHeight > 0) {
			console.log("[fenbetor-webview] Resizing WebView to:", actualWidth, "x", actualHeight)

			val layoutParams = this.container!!.layoutParams as FrameLayout.LayoutParams
			// Only prop-driven dimensions overwrite the layout params; sizes read from the
			// container go to webview.resize but leave the params as they are.
			if (this.width > 0) {
				layoutParams.width = actualWidth.toInt()
			}
			if (this.height > 0) {
				layoutParams.height = actualHeight.toInt()
			}
			this.container!!.layoutParams = layoutParams

			// 通知 WebView resize
			this.webview!!.resize(actualWidth, actualHeight)
		} else {
			console.warn("[fenbetor-webview] Invalid resize dimensions")
		}
	}

	/**
	 * 获取最后的消息数据
	 */
	@JSMethod(uiThread = false)
	public fun getLastMessage(callback: (lastMessage: String) -> Unit) {
		// Gives "" until the first message arrives or after clearLastMessage.
		callback(this.lastMessage)
	}

	/**
	 * 获取最后的错误信息
	 */
	@JSMethod(uiThread = false)
	public fun getLastError(callback: (lastError: String?) -> Unit) {
		// Gives null until an error callback has fired, or after clearLastError.
		callback(this.lastError)
	}

	/**
	 * 获取最后的加载信息
	 */
	@JSMethod(uiThread = false)
	public fun getLastLoadInfo(callback: (lastLoadInfo: Any?) -> Unit) {
		callback(this.lastLoadInfo)
	}

	/**
	 * 获取加载进度
	 */
	@JSMethod(uiThread = false)
	public fun getLoadProgress(callback: (loadProgress: Number) -> Unit) {
		callback(this.loadProgress)
	}

	/**
	 * 获取可后退/可前进状态
	 */
	@JSMethod(uiThread = false)
	public fun getNavigationStateCallback(callback: (canGoBack: Boolean, canGoForward: Boolean) -> Unit) {
		// Behaves the same as getNavigationState, including the (false, false) fallback.
		if (this.webview != null) {
			this.webview!!.getNavigationState(callback)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
			callback(false, false)
		}
	}

	/**
	 * 同步获取可后退/可前进状态
	 * @param callback Callback function (result: String)
	 */
	@JSMethod(uiThread = false)
	public fun getNavigationStateSync(callback: (result: String) -> Unit) {
		if (this.webview != null) {
			// The webview returns the state as a string at once; the fallback uses the same JSON
			// shape with both flags false.
			val result = this.webview!!.getNavigationStateSync()
			callback(result)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
			callback("{\"canGoBack\":false,\"canGoForward\":false}")
		}
	}

	/**
	 * 清空最后的消息数据
	 */
	@JSMethod(uiThread = false)
	public fun clearLastMessage() {
		this.lastMessage = ""
	}

	/**
	 * 清空最后的错误信息
	 */
	@JSMethod(uiThread = false)
	public fun clearLastError() {
		this.lastError = null
	}

	/**
	 * 截取WebView快照
	 * @param callback Callback function (result: String image path, or empty string if the WebView is not initialized)
	 */
	@JSMethod(uiThread = false)
	public fun captureSnapshot(callback: (result: String) -> Unit) {
		console.log("[fenbetor-webview] ===== captureSnapshot called =====")
		console.log("[fenbetor-webview] this.webview:", this.webview)
		if (this.webview != null) {
			console.log("[fenbetor-webview] calling webview.captureSnapshot")
			// The snapshot path is passed through unchanged; "" means no webview existed.
			this.webview!!.captureSnapshot(fun(result: String) {
				console.log("[fenbetor-webview] captureSnapshot callback in index.vue, path:", result)
				callback(result)
			})
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
			callback("")
		}
	}

	/**
	 * 设置 UserAgent
	 * @param userAgent UserAgent 字符串
	 * @param append 是否追加（true: 追加到默认 UA, false: 替换整个 UA）
	 */
	@JSMethod(uiThread = false)
	public fun setUserAgent(userAgent: String, append: Boolean) {
		if (this.webview != null) {
			this.webview!!.setUserAgent(userAgent, append)
		} else {
			console.warn("[fenbetor-webview] WebView not initialized")
		}
	}

	/**
	 * 获取当前 UserAgent
	 * @param callback 回调函数 (result: String)
	 */
	@JSMethod(uiThread = false)
	public fun getUserAgent(callback: (result: String) -> Unit) {
		if (this.webview != null) {
			val userAgent = this.webview!!.getUserAgent()
			// A null user agent from the webview is reported as "".
			callback(userAgent ?: "")
		} else {
			callback("")
		}
	}

	/**
	 * 清除缓存
	 * @param types 要清除的缓存类型数组
	 * @param callback 回调函数 (success: Boolean)
	 */
	@JSMethod(uiThread = false)
	public fun clearCache(types: UTSArray<String>, callback: (success: Boolean) -> Unit) {
		if (this.webview != null) {
			// Without a webview, clearCache reports false, getCookies below reports "[]" and
			// setCookie reports false, each without touching any cache or cookie store.
			this.webview!!.clearCache(types, callback)
		} else {
			callback(false)
		}
	}

	/**
	 * 获取指定 URL 的 Cookies
	 * @param url 要获取 Cookies 的 URL
	 * @param callback 回调函数 (cookiesJson: String)
	 */
	@JSMethod(uiThread = false)
	public fun getCookies(url: String, callback: (cookiesJson: String) -> Unit) {
		if (this.webview != null) {
			this.webview!!.getCookies(url, callback)
		} else {
			callback("[]")
		}
	}

	/**
	 * 设置 Cookie
	 * @param cookieJson Cookie JSON 数据
	 * @param callback 回调函数 (success: Boolean)
	 */
	@JSMethod(uiThread = false)
	public fun setCookie(cookieJson: String, callback: (success: Boolean) -> Unit) {
		if (this.webview != null) {
			this.webview!!.setCookie(cookieJson, callback)
		} else {
			callback(false)
		}
	}

	/**
	 * 注册书籍资源映射
	 * @param key 书籍 key
	 * @param filePath 文件路径
	 * @param size 文件大小（字节）
	 * @param mime 文件 MIME 类型
	 */
	@JSMethod(uiThread = false)
	public fun registerBookAsset(key: String, filePath: String, size: Number, mime: String) {
		// A registration made before initWebView runs (at least 50 ms after layout) is dropped
		// with only a warning, so callers must wait for the webview to exist.
		if (this.webview != null) {
			this.webview!!.registerBookAsset(key, filePath, size, mime)
		} else {
			console.warn("[fenbetor-webview] registerBookAsset: WebView not initialized")
		}
	}

	/**
	 * 注销书籍资源映射
	 * @param key 书籍 key
	 */
	@JSMethod(uiThread = false)
	public fun unregisterBookAsset(key: String) {
		// Silently does nothing when there is no webview.
		if (this.webview != null) {
			this.webview!!.unregisterBookAsset(key)
		}
	}

	// 观察器方法
	override fun `$init`() {
		// Each watcher acts only once the webview exists; before that, initWebView reads the
		// stored prop values itself.
		this.`$watch`("src", fun(value: String) {
			if (this.webview != null && value != null && value != "") {
				this.webview!!.loadUrl(value)
			}
		})

		this.`$watch`("updateTitle", fun(value: Boolean) {
			if (this.webview != null) {
				this.webview!!.setUpdateTitle(value)
			}
		})

		// Width and height changes go through resize, which reads this.width and this.height, not
		// the watcher argument.
		this.`$watch`("width", fun(value: Number) {
			if (this.webview != null) {
				// 宽度变化时，重新计算尺寸
				this.resize()
			}
		})

		this.`$watch`("height", fun(value: Number) {
			if (this.webview != null) {
				// 高度变化时，重新计算尺寸
				this.resize()
			}
		})
	}

	/**
	 * Each setter assigns the field before dispatching, so watchers and resize already see the new
	 * value.
	 */
	@WXComponentProp(name = "src")
	public fun componentSetSrc(value: String) {
		this.src = value
		this.`$componentWatchDispatch`("src", value)
	}

	@WXComponentProp(name = "updateTitle")
	public fun componentSetUpdateTitle(value: Boolean) {
		this.updateTitle = value
		this.`$componentWatchDispatch`("updateTitle", value)
	}

	@WXComponentProp(name = "width")
	public fun componentSetWidth(value: Number) {
		this.width = value
		this.`$componentWatchDispatch`("width", value)
	}

	@WXComponentProp(name = "height")
	public fun componentSetHeight(value: Number) {
		this.height = value
		this.`$componentWatchDispatch`("height", value)
	}

	// Props
	var src = ""

	var updateTitle = true

	/**
	 * Width and height are in dp; 0 means take that dimension from the container.
	 */
	var width: Number = 0  // 宽度

	var height: Number = 0  // 高度

	// State
	var webview: FenbetorWebView? = null
	var lastMessage = ""
	var lastError: String? = null
	var lastLoadInfo: Any? = null
	/**
	 * Holds the latest value from the progress callback, or 0 before any progress is reported.
	 */
	var loadProgress: Number = 0
}
