/*
 * Holds an option value: a params string marked JsonNotNull and an optional callback that receives
 * a string.
 */
package uts.sdk.modules.fenbetorDict

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions(@JsonNotNull
open var params: String, open var callback: ((m: String) -> Unit)? = null) : UTSObject() {

}
