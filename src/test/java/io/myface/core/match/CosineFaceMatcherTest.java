/*
 * Plain JUnit tests of CosineFaceMatcher with no Android runtime: scoring between two vectors,
 * then search over small galleries that contain null entries and null embeddings, checking the
 * best match, the runner-up and the inclusive threshold.
 */
package io.myface.core.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The cosine score and the search's best and runner-up against the threshold. */
public class CosineFaceMatcherTest {

    private final CosineFaceMatcher matcher = new CosineFaceMatcher();

    private static FaceRecord rec(String id, float... embedding) {
        return new FaceRecord(id, "n" + id, embedding, "", 1L);
    }

    @Test
    public void compareIsCosineAndZeroForMalformedVectors() {
        // [1,0]·[1,1] is 1, and the norms are 1 and √2, so the score is 1/√2 ≈ 0.7071.
        assertEquals(0.7071f, matcher.compare(new float[]{1, 0}, new float[]{1, 1}), 1e-4f);
        // Different lengths, a zero vector or a null vector each score 0.
        assertEquals(0f, matcher.compare(new float[]{1, 0}, new float[]{1, 0, 0}), 0f);
        assertEquals(0f, matcher.compare(new float[]{0, 0}, new float[]{1, 0}), 0f);
        assertEquals(0f, matcher.compare(null, new float[]{1}), 0f);
    }

    @Test
    public void searchGivesBestAndRunnerUpAgainstAnInclusiveThreshold() {
        // The null entry and record c, whose embedding is nulled next, are skipped; a scores 0.6,
        // b scores 1 and d scores 0 against [1,0].
        List<FaceRecord> gallery = Arrays.asList(rec("a", 0.6f, 0.8f), null, rec("b", 1, 0), rec("c"), rec("d", 0, 1));
        gallery.get(3).embedding = null;
        // A best score of exactly 1 meets a threshold of 1, so the threshold is inclusive; at 1.01
        // the same best is still named but not matched.
        MatchResult m = matcher.search(new float[]{1, 0}, gallery, 1f);
        assertTrue(m.matched);
        assertEquals("b", m.faceId);
        assertEquals("nb", m.name);
        assertEquals(0.6f, m.secondSimilarity, 1e-6f);
        assertFalse(matcher.search(new float[]{1, 0}, gallery, 1.01f).matched);
        // the best is named even below the threshold
        assertEquals("b", matcher.search(new float[]{1, 0}, gallery, 1.01f).faceId);
    }

    @Test
    public void searchWithOneOrNoUsableRecord() {
        // The only record is orthogonal, so the best score is 0 and there is no runner-up.
        MatchResult one = matcher.search(new float[]{1, 0}, List.of(rec("d", 0, 1)), 0.5f);
        assertEquals(0f, one.similarity, 1e-6f);
        assertEquals(0f, one.secondSimilarity, 0f);
        assertFalse(one.matched);
        // An empty gallery gives an empty faceId and still reports the threshold.
        MatchResult none = matcher.search(new float[]{1, 0}, List.of(), 0.5f);
        assertEquals("", none.faceId);
        assertEquals(0.5f, none.threshold, 0f);
    }
}
