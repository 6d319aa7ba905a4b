/*
 * Embedder contract: init, then extract a feature vector for a face box, then release.
 */
package io.myface.core.embed;

import android.graphics.Bitmap;

import io.myface.core.model.FaceBox;

public interface FaceEmbedder {
    void init();

    float[] extract(Bitmap bitmap, FaceBox box);

    void release();
}
