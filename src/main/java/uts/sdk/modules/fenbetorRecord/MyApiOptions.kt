/*
 * Options holder pairing a non-null params string with an optional string callback.
 */
package uts.sdk.modules.fenbetorRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions (@JsonNotNull var params: String, var callback: ((res: String) -> Unit)? = null) : UTSObject()
