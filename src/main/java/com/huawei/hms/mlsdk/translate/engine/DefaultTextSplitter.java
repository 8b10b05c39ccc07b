/*
 * Sentence splitting under a default name; it adds nothing to its parent.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class DefaultTextSplitter extends SentenceTextSplitter {
}
