// Stand-in for the vendor "camerav3" camera plug-in (com.zalletec.free, served by no registry), written from CpComponent's calls.
package com.zalletec.free.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * 拍照/录像文件路径
 */
public class ImageUtil {

    /** isFile 为 false 时（返回 base64）放缓存目录，否则放 savePath（空时为应用文件目录） */
    public static File getSaveFile(Context context, Boolean isFile, String savePath, String ext, String fileName) {
        if (!Boolean.TRUE.equals(isFile)) {
            return new File(context.getCacheDir(), name(fileName, ext));
        }
        return getSaveFile(context, savePath, ext, fileName);
    }

    public static File getSaveFile(Context context, String savePath, String ext, String fileName) {
        File dir;
        if (TextUtils.isEmpty(savePath)) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
        } else {
            dir = new File(savePath);
        }
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, name(fileName, ext));
    }

    private static String name(String fileName, String ext) {
        String base = TextUtils.isEmpty(fileName) ? String.valueOf(System.currentTimeMillis()) : fileName;
        return base.endsWith("." + ext) ? base : base + "." + ext;
    }
}
