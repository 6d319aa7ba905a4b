/*
 * Contract for scoring two face embeddings and finding a gallery's best match against a threshold.
 */
package io.myface.core.match;

import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;

import java.util.List;

public interface FaceMatcher {
    float compare(float[] embeddingA, float[] embeddingB);
    MatchResult search(float[] query, List<FaceRecord> gallery, float threshold);
}
