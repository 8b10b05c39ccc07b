/*
 * Defines a two-step contract: first rewrite a request's text, then restore that request's
 * placeholders in a given text.
 */
package com.huawei.hms.mlsdk.translate.engine;

public interface TranslationStrategy {
    String translateRequest(TranslateRequest request);

    String restorePlaceholders(TranslateRequest request, String text);
}
