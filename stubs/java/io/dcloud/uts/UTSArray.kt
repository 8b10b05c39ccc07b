// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSArray), written from the callers.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    override fun toString(): String = JSON.stringify(this)

    companion object {
        @JvmStatic
        fun <E> of(vararg items: E): UTSArray<E> = UTSArray(items.asList())
    }
}
