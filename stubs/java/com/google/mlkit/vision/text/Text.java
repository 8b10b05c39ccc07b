// Stand-in for Google ML Kit's recognised-text tree (Text > TextBlock > Line > Element > Symbol), filled by TextRecognizer.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    Text(List<Rect> lineBoxes) {
        if (lineBoxes.isEmpty()) return;
        Rect all = new Rect(lineBoxes.get(0));
        List<Line> lines = new ArrayList<>();
        for (Rect r : lineBoxes) {
            all.union(r);
            lines.add(new Line(r));
        }
        blocks.add(new TextBlock(all, lines));
    }

    public String getText() { return ""; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    static class Part {
        final Rect box;

        Part(Rect box) { this.box = box; }

        public String getText() { return ""; }

        public Rect getBoundingBox() { return box; }

        public Point[] getCornerPoints() {
            return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }

        public String getRecognizedLanguage() { return "und"; }

        public float getAngle() { return 0f; }

        public float getConfidence() { return 0f; }
    }

    public static class TextBlock extends Part {
        private final List<Line> lines;

        TextBlock(Rect box, List<Line> lines) { super(box); this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line extends Part {
        Line(Rect box) { super(box); }

        public List<Element> getElements() { return Collections.singletonList(new Element(box)); }
    }

    public static class Element extends Part {
        Element(Rect box) { super(box); }

        public List<Symbol> getSymbols() { return Collections.emptyList(); }
    }

    public static class Symbol extends Part {
        Symbol(Rect box) { super(box); }
    }
}
