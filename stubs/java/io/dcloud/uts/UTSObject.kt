// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSObject), written from the callers.
package io.dcloud.uts

open class UTSObject() {
    override fun toString(): String = JSON.stringify(this)
}
