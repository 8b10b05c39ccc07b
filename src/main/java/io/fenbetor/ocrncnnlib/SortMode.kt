package io.fenbetor.ocrncnnlib

/**
 * 识别结果排序方式
 *
 * - NONE: 不排序，保持检测顺序
 * - TOP_TO_BOTTOM: 从上到下（按 Y 坐标）
 * - LEFT_TO_RIGHT: 从左到右（按 X 坐标）
 * - TOP_TO_BOTTOM_LEFT_TO_RIGHT: 先按 Y 再按 X 排序（适合阅读顺序）
 */
enum class SortMode {
    NONE,
    TOP_TO_BOTTOM,
    LEFT_TO_RIGHT,
    TOP_TO_BOTTOM_LEFT_TO_RIGHT  // 先按Y再按X排序
}
