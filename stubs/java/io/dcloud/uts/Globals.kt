// Stand-in for DCloud's uni-app runtime (io.dcloud.uts top-level helpers), written from the callers.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val o = UTSJSONObject()
    for ((k, v) in pairs) o[k] = v
    return o
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun random(): Number = kotlin.random.Random.nextDouble()

    /** JS Math.round: the nearest integer, halves toward +Infinity. */
    fun round(x: Number): Number = if (x.isJsInteger()) x else jsNarrow(kotlin.math.floor(x.toDouble() + 0.5))
}

/** Number in the given radix (JS-like text for radix 10); anything else its toString(). */
fun Any?.toString(radix: Number): String {
    if (this !is Number) return this?.toString() ?: "null"
    val r = radix.toInt()
    return if (r == 10) jsNumber(this) else java.lang.Long.toString(this.toLong(), r)
}

fun Any?.toString_number_nullable(radix: Number): String = this.toString(radix)

/** JS String.prototype.substring: bounds clamped to [0, length], swapped when start > end. */
fun String.substring(start: Number, end: Number?): String {
    var a = clampIndex(start, length)
    var b = if (end == null) length else clampIndex(end, length)
    if (a > b) {
        val t = a
        a = b
        b = t
    }
    return subSequence(a, b).toString()
}

operator fun Number.compareTo(other: Number): Int =
    if (isJsInteger() && other.isJsInteger()) toLong().compareTo(other.toLong())
    else toDouble().compareTo(other.toDouble())

operator fun Number.times(other: Number): Number {
    if (isJsInteger() && other.isJsInteger()) {
        val p = toLong() * other.toLong()
        return if (p >= Int.MIN_VALUE && p <= Int.MAX_VALUE) p.toInt() else p
    }
    return toDouble() * other.toDouble()
}

private val timeoutIds = AtomicInteger(0)

/** Runs [callback] on the main looper after [ms] milliseconds; returns the timer id. */
fun setTimeout(callback: () -> Unit, ms: Number): Number {
    val id = timeoutIds.incrementAndGet()
    Handler(Looper.getMainLooper()).postDelayed(Runnable { callback() }, ms.toLong())
    return id
}

private fun Number.isJsInteger() = this is Int || this is Long || this is Short || this is Byte

private fun clampIndex(n: Number, length: Int): Int {
    val d = n.toDouble()
    if (d.isNaN() || d <= 0.0) return 0
    return if (d >= length) length else d.toInt()
}

/** An integral double as Int (or Long up to 2^53), else the double itself. */
internal fun jsNarrow(d: Double): Number {
    if (d.isNaN() || d.isInfinite() || d != kotlin.math.floor(d)) return d
    if (d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) return d.toInt()
    if (kotlin.math.abs(d) <= 9007199254740992.0) return d.toLong()
    return d
}

/** How JS prints a number: no ".0" on integral values. */
internal fun jsNumber(n: Number): String {
    if (n !is Double && n !is Float) return n.toString()
    val d = n.toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    if (d == 0.0) return "0"
    val a = kotlin.math.abs(d)
    val text = n.toString()
    if (a >= 1e-6 && a < 1e21) return BigDecimal(text).stripTrailingZeros().toPlainString()
    // Double/Float print these in E notation ("1.0E22"); JS writes "1e+22".
    val k = text.indexOf('E')
    val mantissa = BigDecimal(text.subSequence(0, k).toString()).stripTrailingZeros().toPlainString()
    val exp = text.subSequence(k + 1, text.length).toString().toInt()
    return mantissa + "e" + (if (exp >= 0) "+" else "") + exp
}
