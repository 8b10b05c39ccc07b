/*
 * Enumerates the 23 layout classes, each pairing a class index with the Chinese display name that
 * is drawn as label text.
 */
package io.fenbetor.doclayout

/**
 * Layout 检测的 23 个类别标签
 */
enum class LayoutLabel(val index: Int, val displayName: String) {
    /**
     * Indexes run from 0 to 22 in declaration order, so each one equals the constant's ordinal.
     */
    PARAGRAPH_TITLE(0, "段落标题"),
    IMAGE(1, "图片"),
    TEXT(2, "文本"),
    NUMBER(3, "数字"),
    ABSTRACT(4, "摘要"),
    CONTENT(5, "内容"),
    FIGURE_TITLE(6, "图片标题"),
    FORMULA(7, "公式"),
    TABLE(8, "表格"),
    TABLE_TITLE(9, "表格标题"),
    REFERENCE(10, "参考文献"),
    DOC_TITLE(11, "文档标题"),
    FOOTNOTE(12, "脚注"),
    HEADER(13, "页眉"),
    ALGORITHM(14, "算法"),
    FOOTER(15, "页脚"),
    SEAL(16, "印章"),
    CHART_TITLE(17, "图表标题"),
    CHART(18, "图表"),
    FORMULA_NUMBER(19, "公式编号"),
    HEADER_IMAGE(20, "页眉图片"),
    FOOTER_IMAGE(21, "页脚图片"),
    ASIDE_TEXT(22, "旁注文本"),
    ;

    companion object
}
