/*
 * Shows a draggable button and a companion rectangle as application overlay windows, and reports
 * taps, long presses and drags to a listener. Touch input flows through FloatingIconTouchListener:
 * a press arms a 500 ms long-press timer, a move past 20 px drags the button and shows the
 * rectangle, and a release hides the rectangle, reports a click or the drag end, and schedules a 3
 * s edge snap when snapping is enabled. The button's params.x/params.y are the shared position
 * state: the rectangle, getOverlayRect, the snap animation and saved preferences all derive from
 * them, checked against screenWidth/screenHeight. The init order matters, because initFloatingIcon
 * reads the measured screen size and initOverlayIcon reads the button's params. Orientation
 * callbacks re-measure the screen and pull the button back on screen.
 */
package io.fenbetor.floatbutton

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import io.dcloud.uts.console
import org.json.JSONException

// 自动贴边说明：
// 1. 开启吸附时，手指松开（ACTION_UP）后会启动 3 秒延时（autoAlignRunnable）。
// 2. 在这 3 秒内如果再次按下或拖动，会通过 touchEndEventEnd() 移除该延时，避免提前吸附。
// 3. 仅当本次 ACTION_UP 后 3 秒内没有新的触摸操作时，才会真正开始吸附（autoAlignToEdge）。
class FloatingButtonManager(private val context: Context) {

    companion object {
        private const val TAG = "FloatButtonocr"
        // 自动贴边
        private const val AUTO_ALIGN_DELAY = 3000L
        // 移动检测阈值
        private const val MOVE_THRESHOLD = 20
        // 透明度常量
        private const val IDLE_ALPHA = 0.56f
        private const val ACTIVE_ALPHA = 1.0f
        private const val OVERLAY_ALPHA = 0.42f
        // SharedPreferences 键值
        private const val PREF_NAME = "FloatingIconPrefs"
        /**
         * Hold the button's top-left window coordinates in pixels; written by saveIconPosition and
         * read once, in initFloatingIcon.
         */
        private const val PREF_KEY_X = "icon_x"
        private const val PREF_KEY_Y = "icon_y"
    }

    /**
     * Both overlay views are added, moved and removed through this WindowManager.
     */
    private val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Assigned during init before any touch or public call can reach it, so later members never
     * see it uninitialised.
     */
    private lateinit var floatingIcon: ImageView
    /**
     * Optional; every callback goes through ?., so events are dropped until a listener is set.
     */
    private var listener: OnFloatingIconEventListener? = null
    
    // 吸附开关状态
    private var snapToEdge = false

    // 接口定义
    interface OnFloatingIconEventListener {
        fun onIconClickedLong()
        fun onIconClicked()
        /**
         * status is 1 on the first drag step, 2 on later steps and 3 on release after a drag;
         * overlayRect holds keys x, y, w, h in dp units from getOverlayRect.
         */
        fun onIconMoved(status: Int, overlayRect: Map<String, Int>)
        fun onIconPaused(x: Int, y: Int, w: Int, h: Int)
        
        @Throws(JSONException::class)
        fun onIconPausedWithData(data: Map<String, Any?>)
    }

    /**
     * Replaces any previously set listener.
     */
    fun setOnFloatingIconEventListener(listener: OnFloatingIconEventListener) {
        this.listener = listener
    }

    /**
     * Turning snapping on schedules nothing by itself; it only takes effect at the next ACTION_UP.
     * Turning it off drops any pending snap.
     */
    fun setSnapToEdge(enabled: Boolean) {
        snapToEdge = enabled
        if (!enabled) {
            touchEndEventEnd()
            alignAnimator?.cancel()
        }
    }

    /**
     * Placeholders only; init overwrites them through updateWidthHeight before initFloatingIcon
     * validates the saved position against them.
     */
    private var screenWidth = 300
    private var screenHeight = 800
    /**
     * Layout of the button window; its x/y are the single position source that the rectangle
     * offsets are computed from.
     */
    private lateinit var params: WindowManager.LayoutParams

    // 相关状态变量
    private var showingFlag = true
    /**
     * Set once a move passes MOVE_THRESHOLD and cleared on each ACTION_DOWN; it blocks the long
     * press and selects the drag callbacks on release.
     */
    private var isDragging = false
    /**
     * True while a long-press runnable is pending, so longClickStart never posts a second one.
     */
    private var clickLongFlag = false
    /**
     * Set when the long press fired in the current gesture, so ACTION_UP does not also report a
     * click.
     */
    private var clickLongDoneFlag = false




    /**
     * 屏幕方向监听
     */
    private var screenOriMonitor: ScreenOriMonitor? = null
   



    /**
     * 矩形框视图
     */
    private lateinit var overlayIcon: ImageView

    /**
     * Layout of the rectangle window; its position is recomputed from params before each show or
     * move.
     */
    private lateinit var overlayParams: WindowManager.LayoutParams

    // 自动贴边定时任务
    private val endHandler = Handler(Looper.getMainLooper())

    // 长按定时器
    private val clickLongHandler = Handler(Looper.getMainLooper())

    /**
     * updateWidthHeight(0) must run first: 0 matches neither orientation constant, so the measured
     * size is taken without swapping and is ready for the saved-position check.
     */
    init {
        updateWidthHeight(0)
        initFloatingIcon()
        initOverlayIcon()
        registerOrientationChangeListener()
    }

    /**
     * 初始化悬浮按钮
     */
    private fun initFloatingIcon() {
        floatingIcon = ImageView(context)
        // The drawable is looked up by name at runtime, so the resource has to exist in the host
        // app's package.
        val drawableId = context.resources.getIdentifier("ic_float_bg", "drawable", context.packageName)
        floatingIcon.setImageResource(drawableId)
        floatingIcon.alpha = IDLE_ALPHA

        // A 45 dp square overlay window. FLAG_NOT_FOCUSABLE leaves key input to the windows
        // underneath.
        params = WindowManager.LayoutParams(
            dpToPx(45),
            dpToPx(45),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START

            // 读取保存的位置，无效时使用默认位置
            var savedX = sharedPreferences.getInt(PREF_KEY_X, 0)
            var savedY = sharedPreferences.getInt(PREF_KEY_Y, 0)
            // The margin of 45 is in raw pixels. With nothing saved, Y defaults to 0 and fails
            // savedY < 1, so a 1080x2340 screen starts at x=10, y=2340/2-23=1147.
            if (savedX < 0 || savedX >= screenWidth - 45 || savedY < 1 || savedY >= screenHeight - 45) {
                savedY = screenHeight / 2 - 23
                savedX = 10
            }
            x = savedX
            y = savedY
        }

        // The view is added before the touch listener is attached, so every touch it receives is
        // handled.
        windowManager.addView(floatingIcon, params)
        floatingIcon.setOnTouchListener(FloatingIconTouchListener())
    }

    /**
     * 初始化矩形框图标
     */
    private fun initOverlayIcon() {
        overlayIcon = ImageView(context)
        val drawableId = context.resources.getIdentifier("ic_float_box", "drawable", context.packageName)
        overlayIcon.setImageResource(drawableId)
        overlayIcon.alpha = OVERLAY_ALPHA
        overlayIcon.visibility = View.GONE


        // A 100x30 dp window that starts GONE; showOverlayIcon later moves it to the offsets used
        // everywhere else.
        overlayParams = WindowManager.LayoutParams(
            dpToPx(100),
            dpToPx(30),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = params.x
            y = params.y - dpToPx(30)
        }

        windowManager.addView(overlayIcon, overlayParams)
    }

    /**
     * 开始长按检测
     */
    private fun longClickStart() {
        // The guard keeps a single pending long-press timer per gesture.
        if (!clickLongFlag) {
            clickLongFlag = true
            clickLongHandler.postDelayed(clickLongRunnable, 500)
        }
    }

    /**
     * 结束长按检测
     */
    private fun longClickEnd() {
        if (clickLongFlag) {
            clickLongFlag = false
            clickLongHandler.removeCallbacks(clickLongRunnable)
        }
    }

    /**
     * Fires 500 ms after the press unless a drag began or the button was hidden in the meantime.
     */
    private val clickLongRunnable = Runnable {
        if (!isDragging && showingFlag) {
            clickLongDoneFlag = true
            listener?.onIconClickedLong()
        }
    }

    /**
     * 触摸结束自动贴边初始化
     */
    private fun touchEndEventStart() {
        // Any earlier pending snap is removed first, so at most one snap is queued at a time.
        touchEndEventEnd()
        // 只有当吸附开关打开时才启动自动吸附
        if (snapToEdge) {
            endHandler.postDelayed(autoAlignRunnable, AUTO_ALIGN_DELAY)
        }
    }

    /**
     * 触摸结束自动贴边移除
     */
    private fun touchEndEventEnd() {
        // Removing a runnable that was never posted is a no-op, so this is called freely on every
        // press and move.
        endHandler.removeCallbacks(autoAlignRunnable)
    }

    /**
     * 显示矩形框
     */
    private fun showOverlayIcon() {
        overlayIcon.visibility = View.VISIBLE
        // 更新位置到原点悬浮按钮的左上角
        overlayParams.x = params.x - dpToPx(28)  // 调整偏移以居中对齐
        overlayParams.y = params.y - dpToPx(35)  // 在原点上方露出部分
        windowManager.updateViewLayout(overlayIcon, overlayParams)
    }

    /**
     * 隐藏矩形框
     */
    private fun hideOverlayIcon() {
        // Only the visibility changes; the window keeps its last layout until the next show.
        overlayIcon.visibility = View.GONE
    }

    /**
     * 更新原点位置
     */
    private fun updateFloatingIconPosition() {
        // Pushes the current params to the button window. Callers change params first.
        windowManager.updateViewLayout(floatingIcon, params)
    }



    /**
     * 更新矩形框位置
     */
    private fun updateOverlayIconPosition() {
        // 保持矩形框在原点悬浮按钮的左上角
        overlayParams.x = params.x - dpToPx(28)  // 调整偏移以居中对齐
        overlayParams.y = params.y - dpToPx(35)  // 在原点上方露出部分
        windowManager.updateViewLayout(overlayIcon, overlayParams)
    }

    /**
     * 触摸结束自动贴边
     */
    private val autoAlignRunnable = Runnable {
        // Queued by touchEndEventStart; runs only if no new press or move removed it within
        // AUTO_ALIGN_DELAY.
        autoAlignToEdge()
    }

    private var alignAnimator: ValueAnimator? = null

    /**
     * 自动贴边
     */
    private fun autoAlignToEdge() {
        // Posted to the view so the width and height are read after any pending layout pass.
        floatingIcon.post {
            try {


                console.log("$TAG: autoAlignToEdge 开始")

                var width = floatingIcon.width
                var height = floatingIcon.height

                console.log("$TAG: icon尺寸 width=${width}, height=${height}")
                console.log("$TAG: screen尺寸 width=${screenWidth}, height=${screenHeight}")
                console.log("$TAG: 当前位置 x=${params.x}, y=${params.y}")

                // 尚未完成布局时使用默认尺寸
                if (width <= 0) width = dpToPx(45)
                if (height <= 0) height = dpToPx(45)

                // The side is chosen by the button's centre. For screenWidth 1080, width 135 and
                // x=500, the centre is 567 ≥ 540, so targetX = 1080-135 = 945.
                val centerX = params.x + width / 2
                val targetX = if (centerX < screenWidth / 2) {
                    0
                } else {
                    screenWidth - width
                }

                // The clamped Y is only logged; the snap changes x alone and leaves params.y as it
                // is.
                console.log("$TAG: 目标位置 targetX=${targetX}, targetY=${Math.min(Math.max(params.y, 0), screenHeight - height)}")

                // Already on the edge, so no animation runs and only the position is saved.
                if (params.x == targetX) {
                    console.log("$TAG: 已经在目标位置，不需要动画")
                    saveIconPosition()
                    return@post
                }

                alignAnimator?.cancel()

                console.log("$TAG: 开始平滑动画 from ${params.x} to $targetX")

                val duration = 300L
                // deltaX is computed once from the start position, so each frame interpolates
                // between fixed endpoints.
                updateAlignAnimation(System.currentTimeMillis(), duration, params.x, targetX - params.x, targetX)


                console.log("$TAG: 动画已启动")

            } catch (e: Exception) {
                console.log("$TAG: autoAlignToEdge 异常: ${e.message}")
                e.printStackTrace()
            }
        }


    }




    private fun updateAlignAnimation( startTime: Long,duration: Long,startX: Int,deltaX: Int,targetX: Int ) {
        floatingIcon.post {
            try {
                // Progress comes from wall-clock time, so the slide lasts about 300 ms however
                // late individual frames run.
                val elapsedTime = System.currentTimeMillis() - startTime
                val progress = (elapsedTime.toFloat() / duration).coerceIn(0f, 1f)

                // 余弦缓动
                val easedProgress = (Math.cos((1 + progress) * Math.PI) / 2.0 + 0.5).toFloat()

                // toInt truncates, so intermediate frames can be a pixel short; the final frame
                // sets targetX exactly.
                val newX = (startX + deltaX * easedProgress).toInt()

                params.x = newX
                windowManager.updateViewLayout(floatingIcon, params)

                // Reposts every 16 ms, roughly one frame, until progress reaches 1; then the final
                // position is saved.
                if (progress < 1f) {
                    floatingIcon.postDelayed({
                        updateAlignAnimation(startTime, duration, startX, deltaX, targetX)
                    }, 16)
                } else {
                    console.log("$TAG: 动画结束，保存位置")
                    params.x = targetX
                    windowManager.updateViewLayout(floatingIcon, params)
                    saveIconPosition()
                }
            } catch (e: Exception) {
                console.log("$TAG: 动画更新异常: ${e.message}")
                e.printStackTrace()
            }
        }
    }


    /**
     * 位置保存
     */
    private fun saveIconPosition() {
        // apply() writes asynchronously, so this does not block the main thread that calls it.
        val editor = sharedPreferences.edit()
        editor.putInt(PREF_KEY_X, params.x)
        editor.putInt(PREF_KEY_Y, params.y)
        editor.apply()
    }

    /**
     * 显示/隐藏
     */
    fun setVisibility(visible: Boolean) {
        // 按钮和矩形框同步显示，但矩形框仍然保持独立的透明度
        val runnable = Runnable {
            // Hiding uses alpha 0 instead of removing the windows. The button still receives
            // touches, but showingFlag stops drags, long presses and clicks.
            if (visible) {
                floatingIcon.alpha = IDLE_ALPHA
                overlayIcon.alpha = OVERLAY_ALPHA // 矩形框在最顶部，但透明度很高
                showingFlag = true
            } else {
                floatingIcon.alpha = 0f
                overlayIcon.alpha = 0f // 同步隐藏矩形框
                showingFlag = false

            }
        }

        // Posted to the main looper so any thread may call this; showingFlag changes only when the
        // runnable runs, so isShowing() read right after the call can still return the old value.
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /**
     * Tears down both overlay windows and the orientation listener. Each removeView has its own
     * try, so a failure on one window does not skip removal of the other.
     */
    fun removeFloatingIcon() {
        // 结束自动贴边，避免延时任务回调里再次 updateViewLayout
        touchEndEventEnd()

        // 取消吸附动画，避免动画中的 post 回调再 updateViewLayout
        alignAnimator?.cancel()

        // 先移除原点按钮
        try {
            // removeView throws if the view is not attached; the exception is only logged here.
            windowManager.removeView(floatingIcon)
        } catch (e: Exception) {
            console.log("$TAG: removeView floatingIcon error: ${e.message}")
        }

        // 再移除矩形框
        try {
            windowManager.removeView(overlayIcon)
        } catch (e: Exception) {
            console.log("$TAG: removeView overlayIcon error: ${e.message}")
        }

        // 最后注销屏幕方向监听器，避免方向回调里访问已销毁的 view
        screenOriMonitor?.unregisterCallback(context)
        // Cleared so a later orientation event has no monitor left to deliver through.
        screenOriMonitor = null
    }


    /**
     * 返回是否在显示
     */
    fun isShowing(): Boolean = showingFlag






    /**
     * px转css
     */
    private fun pxToCss(px: Int): Int {
        // Converts pixels to dp by dividing by density and truncating: 135 px at density 3.0 gives
        // 45.
        val scale = context.resources.displayMetrics.density
        return (px / scale).toInt()
    }

    /**
     * 获取矩形框的边界矩形
     */
    fun getOverlayRect(): Map<String, Int>? {
        // Computed from params with the same 28/35 dp offsets as showOverlayIcon, so it describes
        // where the rectangle sits even while hidden. Values go negative near the top or left
        // edge.
        return try {
            // Falls back to the declared 100x30 dp size while the view has not been laid out and
            // reports 0.
            val width = if (overlayIcon.width > 0) overlayIcon.width else dpToPx(100)
            val height = if (overlayIcon.height > 0) overlayIcon.height else dpToPx(30)

            // 矩形框在原点悬浮按钮的上方，对齐左边缘
            val rectX = params.x - dpToPx(28)  // 居中对齐
            val rectY = params.y - dpToPx(35)  // 在原点上方露出部分

            mapOf(
                "x" to pxToCss(rectX),
                "y" to pxToCss(rectY),
                "w" to pxToCss(width),
                "h" to pxToCss(height)
            )

        } catch (e: Exception) {
            // Returns null on failure; the touch listener then substitutes an all-zero map.
            console.log("${FloatingButtonManager.TAG}: getOverlayRect 异常: ${e.message}")
            null
        }
    }




    /**
     * 注册屏幕方向变化监听
     */
    private fun registerOrientationChangeListener() {
        try {

            val config = context.resources.configuration
            // Seeded with the current configuration; only later orientation changes trigger the
            // callback.
            screenOriMonitor = ScreenOriMonitor(config)

            // The callback hops to the main looper because updateIconPositionOnOrientationChange
            // touches views.
            screenOriMonitor!!.registerCallback(context, object : ScreenOriMonitor.OnScreenOrientationCallback {
                override fun onScreenOrientationChange(newOrientation: Int) {
                    console.log("$TAG: onScreenOrientationChange $newOrientation")

                    // 视图操作必须在主线程
                    Handler(Looper.getMainLooper()).post {
                        try {
                            updateIconPositionOnOrientationChange(newOrientation)
                        } catch (e: Exception) {
                            console.log("$TAG: 屏幕旋转回调异常: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                }
            })

            console.log("$TAG: 屏幕旋转监听已注册")
        } catch (e: Exception) {
            console.log("$TAG: 注册屏幕旋转监听异常: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Sets screenWidth/screenHeight in pixels from the current window bounds (API 30+) or the real
     * display size (older APIs).
     */
    private fun updateWidthHeight(newOrientation: Int ) {


        // 获取屏幕尺寸
        val screenSize = Point()

        // Build.VERSION_CODES.R is API 30, where getCurrentWindowMetrics replaces the deprecated
        // Display size calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.getCurrentWindowMetrics()
            val bounds: Rect = metrics.getBounds()


            screenSize.x = bounds.width()
            screenSize.y = bounds.height()
        } else {
            @Suppress("DEPRECATION")
            windowManager.getDefaultDisplay().getRealSize(screenSize)
        }


        var width = screenSize.x
        var height = screenSize.y

        // Swaps when the measurement disagrees with the reported orientation: with PORTRAIT and a
        // measured 2340x1080, the result is width 1080, height 2340. Any other orientation value
        // keeps the measurement as is.
        if (
            (newOrientation==Configuration.ORIENTATION_PORTRAIT && height < width)
            || (newOrientation==Configuration.ORIENTATION_LANDSCAPE && height > width)
        ) {
            // 交换宽高
            val temp = width
            width = height
            height = temp
        }

        this.screenWidth = width
        this.screenHeight = height

    }

    /**
     * 更新图标位置
     * @param newOrientation 新的屏幕方向常量
     */
    private fun updateIconPositionOnOrientationChange(newOrientation: Int) {

        // 必须在主线程更新视图
        floatingIcon.post({
            // Runs on the button's message queue, after the Handler post that scheduled it, so it
            // follows any pending layout.
            try {
                console.log("$TAG: ========== 屏幕旋转更新位置 ==========")

                 // 1. 取消所有动画和定时器
                alignAnimator?.cancel()
                touchEndEventEnd()
                longClickEnd()

                // 2. 重置所有状态变量
                isDragging = false
                clickLongFlag = false
                clickLongDoneFlag = false

                // 重置矩形框状态
                if (overlayIcon.visibility == View.VISIBLE) {
                    overlayIcon.visibility = View.GONE
                }

                // 设置按钮透明度
                floatingIcon.alpha = if (showingFlag) 0.8f else 0f
                console.log("$TAG: 已取消所有动画和定时器，重置状态")


                // The screen is re-measured only after timers and gesture state are reset, so no
                // pending snap uses the old size.
                updateWidthHeight(newOrientation)


                console.log("$TAG: updateIconPosition $screenWidth:$screenHeight")

                // 3. 获取当前位置 - 不重新确定位置，保持原有位置
                var x = params.x
                var y = params.y
                val iconWidth = floatingIcon.width
                val iconHeight = floatingIcon.height

                console.log("$TAG: 当前位置 x=${x}, y=${y}")
                console.log("$TAG: 图标尺寸 w=${iconWidth}, h=${iconHeight}")

                // 4. 仅确保位置不超出屏幕（如果超出则重置到默认位置）
                if (x < 0 || x >= screenWidth - 45 || y <= 0 || y >= screenHeight - 45) {
                    console.log("$TAG: 位置超出屏幕，重置到默认位置")
                    x = 0
                    y = screenHeight / 2 - 23
                }

                // 5. 更新图标位置
                params.x = x
                params.y = y

                console.log("$TAG: 新位置 x=${x}, y=${y}")

                windowManager.updateViewLayout(floatingIcon, params)

                console.log("$TAG: 悬浮按钮位置更新成功")

                try {
                    // 6. 更新矩形框位置
                    val rectParams = overlayParams

                    // Keeps the same 28/35 dp offsets as elsewhere, so the stored rectangle
                    // position matches the moved button.
                    rectParams.x = params.x - dpToPx(28)
                    rectParams.y = params.y - dpToPx(35)


                    if (overlayIcon.visibility == View.VISIBLE) {
                        windowManager.updateViewLayout(overlayIcon, rectParams)
                        console.log("$TAG: 矩形框位置也已更新")
                    }
                } catch (e: Exception) {
                    console.log("$TAG: 更新矩形框位置异常: ${e.message}")
                }



            } catch (e: Exception) {
                console.log("$TAG: 更新屏幕旋转位置异常: ${e.message}")
                e.printStackTrace()
            }
        })
    }

    /**
     * dp转像素
     */
    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 45 dp at density 2.75 gives 123 px, not 124.
        val scale = context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    /**
     * 触摸事件监听器
     */
    private inner class FloatingIconTouchListener : View.OnTouchListener {
        /**
         * Captured on ACTION_DOWN; each move is computed as a total offset from these values, not
         * as a step from the previous event.
         */
        private var initialX = 0
        private var initialY = 0
        private var initialTouchX = 0f
        private var initialTouchY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Only these three actions are handled; others, such as ACTION_CANCEL, fall through.
            // Returning true claims the whole gesture, so later events keep arriving.
            when (event.action) {



                MotionEvent.ACTION_DOWN -> {
                    handleActionDown(event)
                }

                MotionEvent.ACTION_MOVE -> {
                    handleActionMove(event)
                }
                MotionEvent.ACTION_UP -> {
                    handleActionUp()
                }
            }
            return true
        }

        /**
         * 处理按下事件
         */
        private fun handleActionDown(event: MotionEvent) {
            // Each gesture starts as a potential click until the move threshold is crossed.
            isDragging = false

            // 记录初始位置和触摸点
            initialX = params.x
            initialY = params.y
            initialTouchX = event.rawX
            initialTouchY = event.rawY

            //关闭贴边
            touchEndEventEnd()

            // 停止对齐动画
            alignAnimator?.cancel()


            // 重置长按完成标志
            clickLongDoneFlag = false

            // 开始长按检测
            longClickStart()
        }

        /**
         * 处理移动事件
         */
        private fun handleActionMove(event: MotionEvent) {
            // 如果正在显示，允许移动
            if (!showingFlag) return

            // 计算移动距离
            val moveX = (event.rawX - initialTouchX).toInt()
            // Raw screen coordinates are used because the view itself moves with the window, which
            // would skew view-local coordinates.
            val moveY = (event.rawY - initialTouchY).toInt()

            // 检查是否超过移动阈值
            if (Math.abs(moveX) > MOVE_THRESHOLD|| Math.abs(moveY) > MOVE_THRESHOLD) {
                // 更新位置
                params.x = initialX + moveX
                // The button takes the full offset at once: a 25 px drag moves it 25 px. The
                // threshold is tested against the total offset from DOWN, so coming back within 20
                // px leaves the button where it was last placed.
                params.y = initialY + moveY

                updateFloatingIconPosition()
                updateOverlayIconPosition()

                // 关闭贴边
                touchEndEventEnd()

                // 取消长按
                longClickEnd()


                // The first move past the threshold reports status 1, shows the rectangle and
                // makes the button opaque; every later move reports 2. The rectangle is computed
                // from the already updated params.
                if (!isDragging) {
                    listener?.onIconMoved(1, getOverlayRect()?: mapOf(
                        "x" to 0,
                        "y" to 0,
                        "w" to 0,
                        "h" to 0
                    ))

                    // 显示矩形框
                    showOverlayIcon()

                    // 调整按钮透明度使其完全不透明
                    floatingIcon.alpha = ACTIVE_ALPHA


                    // 标记开始拖动
                    isDragging = true
                } else {
                    // Continuing drag: reported on every move event past the threshold.
                    listener?.onIconMoved(2, getOverlayRect()?: mapOf(
                        "x" to 0,
                        "y" to 0,
                        "w" to 0,
                        "h" to 0
                    ))
                }

            }
        }

        /**
         * 处理抬起事件
         */
        private fun handleActionUp() {
            // 隐藏矩形框
            hideOverlayIcon()

            // 触摸结束,启动贴边线程(已经判断过是否开启吸附)
            touchEndEventStart()

            // 停止长按检测
            longClickEnd()

            // While hidden, a release still hides the rectangle and may schedule a snap, but it
            // reports nothing.
            if (showingFlag) {
                // 恢复按钮透明度为空闲状态
                floatingIcon.alpha = IDLE_ALPHA

                // A drag ends with status 3, reported after the rectangle was hidden, with its
                // final position.
                if (isDragging) {
                    listener?.onIconMoved(3, getOverlayRect()?: mapOf(
                        "x" to 0,
                        "y" to 0,
                        "w" to 0,
                        "h" to 0
                    ))
                } else {
                    // 如果长按未完成且不在拖动，触发点击
                    if (!clickLongDoneFlag) {
                        // A click is reported only if the long press did not fire. A long press
                        // cannot follow a drag, because passing the threshold cancels its timer.
                        listener?.onIconClicked()
                    }
                }

            }

        }
    }
}
