/*
 * Turns a stream of pointer positions into a one-shot pause signal. handleMovePulse compares each
 * position with a stored base point. A large jump restarts movement, while a small step arms a
 * single delayed main-thread task. When that task fires it moves WAITING to PAUSED and calls
 * onIntentPause once, and reset() must run before another signal can fire.
 */
package io.fenbetor.floatbutton

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.console

/**
 * 意图停留检测器
 *
 * 状态机：IDLE → MOVING → WAITING → PAUSED
 *   - 连续位移超过 resetDistance 重置为 MOVING
 *   - 位移小于 resetDistance 进入 WAITING，启动静默计时
 *   - 静默超过 delay 且无有效位移 → PAUSED，触发意图停留信号
 *
 * @param delay 静默延迟(ms)，默认 90
 * @param resetDistance 重置距离(px)，默认 12
 * @param onIntentPause 意图停留触发回调
 */
class IntentPauseDetector(
    private val delay: Long = 90L,
    private val resetDistance: Float = 12f,
    private val onIntentPause: (() -> Unit)? = null
) {

    enum class State {
        IDLE,    // 初始状态
        MOVING,  // 正在移动中
        WAITING, // 静默等待中
        PAUSED   // 意图停留已触发
    }

    var state: State = State.IDLE
        private set

    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var timer: Runnable? = null
    /**
     * Bound to the main looper, so the timer body and onIntentPause run on the main thread
     * whichever thread posts the task.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 是否已触发过意图停留 */
    val isTriggered: Boolean get() = triggered
    private var triggered = false

    companion object {}

    /**
     * 处理每次视角脉冲
     * @param x 当前 X 坐标
     * @param y 当前 Y 坐标
     */
    fun handleMovePulse(x: Float, y: Float) {
        if (state == State.PAUSED) {
            return
        }

        if (state == State.IDLE) {
            state = State.MOVING
            lastX = x
            lastY = y
            return
        }

        // 计算位移距离
        val dx = x - lastX
        val dy = y - lastY
        // The base point is not moved on small steps, so drift adds up. From base (100,100), a
        // pulse at (105,109) gives about 10.3 ≤ 12 and waits. A later pulse at (110,110) gives
        // about 14.1 > 12 and cancels the timer.
        val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()

        // 位移超过阈值，重置并更新基准点
        if (dist > resetDistance) {
            state = State.MOVING
            lastX = x
            lastY = y
            clearTimer()
            return
        }

        // 位移太小，记录但不更新基准点
        if (state == State.MOVING) {
            state = State.WAITING
        }

        // 启动静默计时（已有计时则保留）
        scheduleIntentPause()
    }

    /**
     * 重置检测器状态
     */
    fun reset() {
        state = State.IDLE
        lastX = 0f
        lastY = 0f
        triggered = false
        clearTimer()
    }

    /**
     * 销毁检测器
     */
    fun destroy() {
        // Only cancels a pending timer; state and triggered are left as they are.
        clearTimer()
    }

    private fun scheduleIntentPause() {
        if (triggered) return
        // An armed timer is kept, so repeated small pulses do not push the deadline back: the
        // pause fires delay ms after the first small step.
        if (timer != null) return

        timer = Runnable {
            timer = null
            // The task acts only if the detector is still WAITING when it runs.
            if (state == State.WAITING) {
                state = State.PAUSED
                triggered = true
                console.log(
                    "IntentPauseDetector: 意图停留触发 (delay=${delay}ms, resetDistance=${resetDistance}px)"
                )
                try {
                    onIntentPause?.invoke()
                } catch (e: Exception) {
                    console.log("IntentPauseDetector: 回调执行失败: ${e.message}")
                }
            }
        }
        handler.postDelayed(timer!!, delay)
    }

    private fun clearTimer() {
        timer?.let { handler.removeCallbacks(it) }
        timer = null
    }
}
