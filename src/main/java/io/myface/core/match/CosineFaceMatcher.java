/*
 * Scores face embeddings by cosine similarity and scans a gallery for the best match against a
 * threshold. search calls compare once per usable record and keeps the two highest scores. The
 * winner's id and name, both scores and the threshold verdict go into one MatchResult.
 */
package io.myface.core.match;

import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;

import java.util.List;

public class CosineFaceMatcher implements FaceMatcher {
    @Override
    public float compare(float[] a, float[] b) {
        if (a == null || b == null || a.length == 0 || a.length != b.length) return 0f;
        float dot = 0f;
        float na = 0f;
        float nb = 0f;
        for (int i = 0; i < a.length; i++) {
            float av = a[i];
            float bv = b[i];
            dot += av * bv;
            na += av * av;
            nb += bv * bv;
        }
        float den = (float) Math.sqrt(Math.max(1e-12f, na) * Math.max(1e-12f, nb));
        return dot / den;
    }

    @Override
    public MatchResult search(float[] query, List<FaceRecord> gallery, float threshold) {
        MatchResult best = new MatchResult(false, "", "", 0f, threshold);
        if (query == null || gallery == null || gallery.isEmpty()) return best;
        // Both tops start below any score compare can produce for a non-opposite pair, so the
        // first usable record always becomes the leader. Strict comparison keeps the earliest
        // record on ties.
        float top1 = -1f, top2 = -1f;
        FaceRecord bestRecord = null;
        for (FaceRecord r : gallery) {
            if (r == null || r.embedding == null) continue;
            float s = compare(query, r.embedding);
            if (s > top1) {
                top2 = top1;
                top1 = s;
                bestRecord = r;
            } else if (s > top2) {
                top2 = s;
            }
        }
        if (bestRecord == null) return best;
        best.similarity = top1;
        // With a single usable record, top2 stays -1, so the runner-up is reported as 0.
        best.secondSimilarity = Math.max(0f, top2);
        best.faceId = bestRecord.faceId;
        best.name = bestRecord.name;
        // Inclusive test: with threshold 0.6, a top score of exactly 0.6 counts as a match.
        best.matched = top1 >= threshold;
        return best;
    }
}
