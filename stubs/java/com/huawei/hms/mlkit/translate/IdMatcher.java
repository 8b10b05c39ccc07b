// Plain stand-in for Huawei's IdMatcher engine (vocabulary shortlist, not served by Maven Central): b() needs the
// .bin file to exist; the shortlist it gives is the input ids themselves.
package com.huawei.hms.mlkit.translate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IdMatcher {
    private final String path;

    public IdMatcher(String path) { this.path = path; }

    /** 加载 */
    public void b() throws IOException {
        if (!new File(path).isFile()) throw new FileNotFoundException(path);
    }

    /** 释放 */
    public void a() {}

    public float[] getShortlist(float[] ids) { return ids.clone(); }
}
