// Plain stand-in for the SentencePiece tokenizer engine (its Java binding is not served by Maven Central): a model
// must be given; each space-separated word becomes one piece with the "▁" word mark.
package com.github.google.sentencepiece;

import java.util.ArrayList;
import java.util.List;

public class SentencePieceProcessor {
    private boolean loaded;

    public void loadFromSerializedProto(byte[] model) {
        if (model == null || model.length == 0) throw new IllegalArgumentException("empty sentencepiece model");
        loaded = true;
    }

    public List<String> encodeAsPieces(String text) {
        if (!loaded) throw new IllegalStateException("model not loaded");
        List<String> pieces = new ArrayList<>();
        for (String w : text.trim().split("\\s+")) if (!w.isEmpty()) pieces.add("\u2581" + w);
        return pieces;
    }
}
