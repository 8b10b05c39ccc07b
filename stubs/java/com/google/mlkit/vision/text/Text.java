// Stand-in for Google ML Kit's recognised-text tree (Text > TextBlock > Line > Element > Symbol), filled by TextRecognizer
// from Tesseract's words (symbols are not reported).
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    /** words: tesseract TSV 的词行, 按阅读顺序; 同 block/par/line 的词成一行, 同 block 的行成一块。 */
    Text(List<String[]> words) {
        Map<String, List<Line>> byBlock = new LinkedHashMap<>();
        Map<String, List<Element>> byLine = new LinkedHashMap<>();
        for (String[] c : words) {
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            String key = c[2] + "." + c[3] + "." + c[4];
            if (!byLine.containsKey(key)) byLine.put(key, new ArrayList<>());
            byLine.get(key).add(new Element(c[11].strip(), box, Float.parseFloat(c[10]) / 100f));
        }
        for (Map.Entry<String, List<Element>> e : byLine.entrySet()) {
            String block = e.getKey().substring(0, e.getKey().indexOf('.'));
            if (!byBlock.containsKey(block)) byBlock.put(block, new ArrayList<>());
            byBlock.get(block).add(new Line(e.getValue()));
        }
        for (List<Line> lines : byBlock.values()) blocks.add(new TextBlock(lines));
    }

    public String getText() { return join(blocks, "\n"); }

    public List<TextBlock> getTextBlocks() { return blocks; }

    static String join(List<? extends Part> parts, String sep) {
        List<String> texts = new ArrayList<>();
        for (Part p : parts) texts.add(p.text);
        return joinWords(texts, sep);
    }

    /** 相邻两词都是汉字等 CJK 字符时不加空格。HMS 文字识别替身也用它。 */
    public static String joinWords(List<String> texts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            if (sb.length() > 0 && !(sep.equals(" ") && sb.charAt(sb.length() - 1) >= 0x2E80 && t.charAt(0) >= 0x2E80)) sb.append(sep);
            sb.append(t);
        }
        return sb.toString();
    }

    static Rect union(List<? extends Part> parts) {
        Rect all = new Rect(parts.get(0).box);
        for (Part p : parts) all.union(p.box);
        return all;
    }

    static float mean(List<? extends Part> parts) {
        float sum = 0f;
        for (Part p : parts) sum += p.confidence;
        return sum / parts.size();
    }

    static class Part {
        final String text;
        final Rect box;
        final float confidence;

        Part(String text, Rect box, float confidence) { this.text = text; this.box = box; this.confidence = confidence; }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }

        public Point[] getCornerPoints() {
            return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }

        public String getRecognizedLanguage() { return "und"; }

        public float getAngle() { return 0f; }

        public float getConfidence() { return confidence; }
    }

    public static class TextBlock extends Part {
        private final List<Line> lines;

        TextBlock(List<Line> lines) { super(join(lines, "\n"), union(lines), mean(lines)); this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line extends Part {
        private final List<Element> elements;

        Line(List<Element> elements) { super(join(elements, " "), union(elements), mean(elements)); this.elements = elements; }

        public List<Element> getElements() { return elements; }
    }

    public static class Element extends Part {
        Element(String text, Rect box, float confidence) { super(text, box, confidence); }

        public List<Symbol> getSymbols() { return Collections.emptyList(); }
    }

    public static class Symbol extends Part {
        Symbol(String text, Rect box, float confidence) { super(text, box, confidence); }
    }
}
