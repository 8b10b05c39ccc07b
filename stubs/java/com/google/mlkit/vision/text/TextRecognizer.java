// Plain stand-in for Google ML Kit's OCR engine: finds the ink lines of the bitmap (rows that differ from the
// background) and reports them as blocks/lines with their boxes; it reads no characters, so every text is empty.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer implements java.io.Closeable {

    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text(findLines(image.getBitmapInternal())));
    }

    /** 按行扫描: 与背景(左上角像素)亮度差超过 64 的像素为墨迹, 连续的墨迹行合成一行文字。 */
    static List<Rect> findLines(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int bg = luma(px[0]);
        List<Rect> lines = new ArrayList<>();
        int top = -1, left = w, right = -1;
        for (int y = 0; y <= h; y++) {
            int rowLeft = w, rowRight = -1;
            for (int x = 0; y < h && x < w; x++) {
                if (Math.abs(luma(px[y * w + x]) - bg) > 64) {
                    rowLeft = Math.min(rowLeft, x);
                    rowRight = x;
                }
            }
            if (rowRight >= 0) {
                if (top < 0) top = y;
                left = Math.min(left, rowLeft);
                right = Math.max(right, rowRight);
            } else if (top >= 0) {
                lines.add(new Rect(left, top, right + 1, y));
                top = -1; left = w; right = -1;
            }
        }
        return lines;
    }

    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    @Override
    public void close() {}
}
