/*
 * Mutable outcome of a gallery search: whether the best score met the threshold, that record's id
 * and name, its score, the runner-up score and the threshold used. The constructor zeroes the
 * runner-up score.
 */
package io.myface.core.model;

public class MatchResult {
    public boolean matched;
    public String faceId;
    public String name;
    public float similarity;
    public float secondSimilarity;
    public float threshold;

    public MatchResult() {
    }

    public MatchResult(boolean matched, String faceId, String name, float similarity, float threshold) {
        this.matched = matched;
        this.faceId = faceId;
        this.name = name;
        this.similarity = similarity;
        this.secondSimilarity = 0f;
        this.threshold = threshold;
    }
}
