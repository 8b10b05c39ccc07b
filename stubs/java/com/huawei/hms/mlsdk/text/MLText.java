// Stand-in for Huawei HMS ML Kit's MLText result tree (Block > TextLine > Word; not served by Maven Central), filled by
// MLTextAnalyzer from Tesseract's words.
package com.huawei.hms.mlsdk.text;

import android.graphics.Point;
import java.util.ArrayList;
import java.util.List;

public class MLText {
    private final List<Block> blocks = new ArrayList<>();

    public List<Block> getBlocks() { return blocks; }

    public static class Base<C> {
        private final String value;
        private final Point[] vertexes;
        private final List<C> contents = new ArrayList<>();

        public Base(String value, Point[] vertexes) { this.value = value; this.vertexes = vertexes; }

        public String getStringValue() { return value; }

        public Point[] getVertexes() { return vertexes; }

        public List<C> getContents() { return contents; }
    }

    public static class Block extends Base<TextLine> {
        public Block(String value, Point[] vertexes) { super(value, vertexes); }
    }

    public static class TextLine extends Base<Word> {
        public TextLine(String value, Point[] vertexes) { super(value, vertexes); }
    }

    public static class Word extends Base<Object> {
        public Word(String value, Point[] vertexes) { super(value, vertexes); }
    }
}
