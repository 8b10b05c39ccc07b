// Stand-in for Huawei HMS ML Kit's cloud text analyzer (not served by Maven Central): the cloud OCR service cannot be
// reached here, so every frame fails with the network error code the caller maps (11301).
package com.huawei.hms.mlsdk.text;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.common.MLFrame;
import java.io.IOException;

public class MLTextAnalyzer {
    private final MLRemoteTextSetting setting;

    public MLTextAnalyzer(MLRemoteTextSetting setting) { this.setting = setting; }

    public Task<MLText> asyncAnalyseFrame(MLFrame frame) {
        return Task.forException(new MLException("cloud text service unreachable", 11301));
    }

    public void stop() throws IOException {}
}
