package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.UTSObject

/**
 * 初始化悬浮按钮选项
 */
open class InitFloatButtonOptions(
    // 回调函数：接收事件JSON字符串
    var callback: ((String) -> Unit)? = null
) : UTSObject()
