/*
 * Runs a translation model through BoltModel. loadModel builds the native model from a path and
 * config, with three UINT32 inputs (word ids, positions, shortlist) and one output. translate
 * feeds each sentence through the model and maps the output indices back to token ids through a
 * shortlist, and release frees the model. The model stays null until loadModel runs, so translate
 * and release need it called first.
 */
package com.huawei.hms.translate.model.text;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.translate.IdMatcher;
import com.huawei.noah.bolttranslator.BoltModel;
import com.huawei.noah.bolttranslator.BoltResult;

import java.util.ArrayList;
import java.util.List;

public class BoltModelWrapper {

    int numInputs = 3;
    int numOutputs = 1;
    String[] inputNames = new String[]{"encoder_words", "encoder_positions", "shortlist"};
    String[] outputNames = new String[]{"decoder_output"};
    int[] inputSizes = new int[]{1, 1, 1};
    /**
     * Upper bounds per input, in the same order as inputNames: up to 128 words, 128 positions and
     * 30000 shortlist entries.
     */
    int[] maxInputSizes = new int[]{128, 128, 30000};
    int[] inputDims = new int[]{1, 1, 1};
    int[] outputDims = new int[]{1, 1, 1};
    BoltModel.c[] inputDataTypes = new BoltModel.c[]{BoltModel.c.UINT32, BoltModel.c.UINT32, BoltModel.c.UINT32};
    BoltModel.b[] inputLayouts = new BoltModel.b[]{BoltModel.b.NORMAL, BoltModel.b.NORMAL, BoltModel.b.NORMAL};
    private BoltModel model = null;
    private String modelPath;
    private BoltModel.a modelConfig;

    public BoltModelWrapper(String modelPath, BoltModel.a modelConfig) {
        this.modelPath = modelPath;
        this.modelConfig = modelConfig;
    }

    public void loadModel() {
        SmartLog.d("CenterBoltModelWapper", "Load Model:" + modelPath);
        long startTime = System.currentTimeMillis();
        this.model = new BoltModel(this.modelPath, modelConfig,
                numInputs, this.inputNames, this.inputSizes, this.maxInputSizes,
                this.inputDims, this.outputDims, this.inputDataTypes, this.inputLayouts,
                numOutputs, this.outputNames
                );
        SmartLog.i("TimePrint", "CenterBoltModelWapper: loadBoltModel spend: " + (System.currentTimeMillis() - startTime) + " ms");

    }

    public void release() {
        this.model.destRuctor();
    }

    public List<int[]> translate(List<float[]> sentenceEmbedList, IdMatcher idMatcher) {
        List<int[]> results = new ArrayList<>();

        for (float[] embed : sentenceEmbedList) {
            float[] shortlist = idMatcher.getShortlist(embed);

            // Positions are simply 0..n-1 for an n-token sentence.
            float[] positions = new float[embed.length];
            for (int i = 0; i < embed.length; ++i) {
                positions[i] = i;
            }

            float data[][] = {
                    embed,
                    positions,
                    shortlist
            };
            // The real lengths are passed on each call, while inputSizes keeps the values given at
            // load time.
            int[] actualInputSizes = new int[]{embed.length, positions.length, shortlist.length};

            BoltResult boltResult = this.model.run(
                    numInputs, this.inputNames, this.inputSizes, actualInputSizes,
                    this.inputDims, this.outputDims, this.inputDataTypes, this.inputLayouts,
                    data
            );

            // A null result is skipped, so the returned list can be shorter than the input list
            // and may no longer line up with it by index.
            if (boltResult != null) {
                float[][] output = boltResult.getResultData();

                int[] tokenIds = new int[output[0].length];
                for (int i = 0; i < output[0].length; ++i) {
                    // Output values are indices into the shortlist; for example, shortlist [5, 17,
                    // 42] and output [2, 0] give token ids [42, 5].
                    tokenIds[i] = (int) shortlist[(int) output[0][i]];
                }

                results.add(tokenIds);
            }
        }

        return results;
    }
}
