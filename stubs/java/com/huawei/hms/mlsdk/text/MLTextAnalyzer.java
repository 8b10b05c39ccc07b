// Stand-in for Huawei HMS ML Kit's cloud text analyzer (not served by Maven Central; the cloud OCR service cannot be
// reached here): does the same work locally with Debian's Tesseract (the `tesseract` command's TSV output, read by the
// ML Kit stand-in's TextRecognizer.read, in the setting's languages: zh as chi_sim, en as eng) and answers its blocks,
// lines and words with their vertexes.
package com.huawei.hms.mlsdk.text;

import android.graphics.Bitmap;
import android.graphics.Point;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MLTextAnalyzer {
    private final MLRemoteTextSetting setting;

    public MLTextAnalyzer(MLRemoteTextSetting setting) { this.setting = setting; }

    public Task<MLText> asyncAnalyseFrame(MLFrame frame) {
        return Task.call(() -> analyse(frame.readBitmap()));
    }

    private MLText analyse(Bitmap bitmap) throws IOException, InterruptedException {
        List<String> langs = new ArrayList<>();
        for (String l : setting.languages) {
            if (l.equals("zh")) langs.add("chi_sim");
            else if (l.equals("en")) langs.add("eng");
        }
        if (langs.isEmpty()) langs.add("eng");
        // 同 block/par/line 的词成一行, 同 block 的行成一块 (TSV 按阅读顺序)
        Map<String, List<MLText.Word>> lines = new LinkedHashMap<>();
        for (String[] c : TextRecognizer.read(bitmap, String.join("+", langs))) {
            int l = Integer.parseInt(c[6]), t = Integer.parseInt(c[7]);
            String key = c[2] + "." + c[3] + "." + c[4];
            if (!lines.containsKey(key)) lines.put(key, new ArrayList<>());
            lines.get(key).add(new MLText.Word(c[11].strip(), quad(l, t, l + Integer.parseInt(c[8]), t + Integer.parseInt(c[9]))));
        }
        Map<String, List<MLText.TextLine>> blocks = new LinkedHashMap<>();
        for (Map.Entry<String, List<MLText.Word>> e : lines.entrySet()) {
            MLText.TextLine line = new MLText.TextLine(join(e.getValue(), " "), bounds(e.getValue()));
            line.getContents().addAll(e.getValue());
            String b = e.getKey().substring(0, e.getKey().indexOf('.'));
            if (!blocks.containsKey(b)) blocks.put(b, new ArrayList<>());
            blocks.get(b).add(line);
        }
        MLText text = new MLText();
        for (List<MLText.TextLine> ls : blocks.values()) {
            MLText.Block block = new MLText.Block(join(ls, "\n"), bounds(ls));
            block.getContents().addAll(ls);
            text.getBlocks().add(block);
        }
        return text;
    }

    private static Point[] quad(int l, int t, int r, int b) {
        return new Point[]{new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)};
    }

    private static Point[] bounds(List<? extends MLText.Base<?>> parts) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (MLText.Base<?> p : parts) {
            for (Point v : p.getVertexes()) { l = Math.min(l, v.x); t = Math.min(t, v.y); r = Math.max(r, v.x); b = Math.max(b, v.y); }
        }
        return quad(l, t, r, b);
    }

    private static String join(List<? extends MLText.Base<?>> parts, String sep) {
        List<String> texts = new ArrayList<>();
        for (MLText.Base<?> p : parts) texts.add(p.getStringValue());
        return Text.joinWords(texts, sep);
    }

    public void stop() throws IOException {}
}
