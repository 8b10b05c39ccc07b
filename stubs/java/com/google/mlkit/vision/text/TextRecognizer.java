// Stand-in for Google ML Kit's on-device OCR engine (not served by Maven Central): hands the bitmap to Debian's
// Tesseract (the `tesseract` command's TSV output, Chinese and English as ChineseTextRecognizerOptions asks) and
// reports its blocks, lines and words with their texts, boxes and confidences.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer implements java.io.Closeable {

    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(new Text(read(image.getBitmapInternal(), "chi_sim+eng")));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** 位图转灰度 PGM 交给 tesseract, 返回 TSV 中非空的词行(level 5)。HMS 文字识别替身也用它。 */
    public static List<String[]> read(Bitmap bitmap, String langs) throws IOException, InterruptedException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            gray[i] = (byte) ((Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000);
        }
        File pgm = File.createTempFile("mlkit-ocr", ".pgm");
        try {
            try (OutputStream out = new FileOutputStream(pgm)) {
                out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(gray);
            }
            Process p = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "-l", langs, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String[]> words = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String row; (row = in.readLine()) != null; ) {
                    String[] c = row.split("\t", -1);
                    if (c.length == 12 && c[0].equals("5") && !c[11].isBlank()) words.add(c);
                }
            }
            if (p.waitFor() != 0) throw new IOException("tesseract failed (exit " + p.exitValue() + ", -l " + langs + ")");
            return words;
        } finally {
            pgm.delete();
        }
    }

    @Override
    public void close() {}
}
