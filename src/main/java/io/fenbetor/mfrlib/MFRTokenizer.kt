package io.fenbetor.mfrlib

/**
 * MFR 分词器
 */
object MFRTokenizer
