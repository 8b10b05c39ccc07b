/*
 * Options holder pairing a non-null params string with an optional success callback.
 */
package uts.sdk.modules.fenbetorRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PiperTtsOptions (@JsonNotNull var params: String, var success: ((res: String) -> Unit)? = null) : UTSObject()
