// Stand-in for MNN's com.taobao.android.mnn.MNNForwardType (Alibaba MNN, not served on Maven Central), written from the callers.
package com.taobao.android.mnn

enum class MNNForwardType(@JvmField val type: Int) {
    FORWARD_CPU(0),
    FORWARD_OPENCL(3),
    FORWARD_VULKAN(7)
}
