/*
 * Holds a source and a target string; the target has a getter and setter, while the source can
 * only be read or reset to null, and countNonBlank reports how many checked values carry text.
 */
package com.huawei.hms.translate.model.text;

public class SourceText {

    private String source;
    private String target;

    public SourceText() {
    }

    public String getTarget() {
        return target;
    }

    /**
     * Adds one for each of the six checked values that StringUtils does not report as blank, so
     * the count runs from 0 to 6.
     */
    public int countNonBlank() {
        int count = 0;
        String src_lang = null;
        String tar_lang = null;
        String src_txt = null;
        String src_copy = null;
        if (!StringUtils.isBlank(src_lang)) {
            count += 1;
        }
        if (!StringUtils.isBlank(tar_lang)) {
            count += 1;
        }
        if (!StringUtils.isBlank(source)) {
            count += 1;
        }
        if (!StringUtils.isBlank(target)) {
            count += 1;
        }
        if (!StringUtils.isBlank(src_txt)) {
            count += 1;
        }
        if (!StringUtils.isBlank(src_copy)) {
            count += 1;
        }
        return count;
    }

    public String getSource() {
        return source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void clearSource(String target) {
        this.source = null;
    }

}
