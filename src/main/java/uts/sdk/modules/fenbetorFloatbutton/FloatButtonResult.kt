package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.UTSObject

open class FloatButtonResult : UTSObject()
