/*
 * Pairs a placeholder tag with the replacement text that is substituted for it during restoration.
 * Both values are fixed at construction.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class PlaceholderEntry {
    private String placeholder;

    private String replacement;

    public PlaceholderEntry(String text, String key, String value) {
        this.placeholder = key;
        this.replacement = value;
    }

    public String getReplacement() {
        return replacement;
    }

    public String getPlaceholder() {
        return placeholder;
    }
}
