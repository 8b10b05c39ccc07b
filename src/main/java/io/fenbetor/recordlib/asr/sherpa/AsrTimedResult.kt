package io.fenbetor.recordlib.asr.sherpa

/**
 * Sherpa ASR 词级识别结果（携带每个模型原始 token 及其时间戳）
 *
 * @property text 完整识别文本
 * @property tokens 模型原始 token 片段（中文逐字、英文逐词、BPE 子词等，取决于模型）
 * @property tokenTimestamps 与 [tokens] 一一对应的起始时间（秒），是 token 级最细粒度时间戳
 * @property words 把 token 合并成词的[词级时间戳]，见 [WordTimestamp]
 */
data class AsrTimedResult(
    val text: String,
    val tokens: List<String>,
    val tokenTimestamps: FloatArray,
    val words: List<WordTimestamp>,
) {
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)
    override fun toString(): String =
        "AsrTimedResult(text=$text, tokens=$tokens, tokenTimestamps=${tokenTimestamps.contentToString()}, words=$words)"
}
