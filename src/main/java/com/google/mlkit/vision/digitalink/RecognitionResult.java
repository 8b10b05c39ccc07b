/*
 * Holds the candidate list supplied at construction and returns that same list reference from
 * getCandidates.
 */
package com.google.mlkit.vision.digitalink;

import java.util.List;

public class RecognitionResult {
    private final List candidates;

    public RecognitionResult(List<RecognitionCandidate> list) {
        candidates = list;
    }

    public List<RecognitionCandidate> getCandidates() {
        return candidates;
    }

}
