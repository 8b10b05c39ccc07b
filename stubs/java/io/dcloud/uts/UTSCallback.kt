// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSCallback), written from the callers.
package io.dcloud.uts

/**
 * A JS function handed to native code. [hostFn] is what the host runs for a call (the JS side);
 * [fnJS] is only a slot the callers use to cache their own Kotlin wrapper, so invoke never calls it.
 */
class UTSCallback @JvmOverloads constructor(private val hostFn: ((Array<out Any?>) -> Any?)? = null) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?): Any? = hostFn?.invoke(args)
}
