/*
 * Detector contract with an init, detect and release lifecycle that returns the face boxes found
 * in a bitmap.
 */
package io.myface.core.detect;

import android.graphics.Bitmap;

import io.myface.core.model.FaceBox;

import java.util.List;

public interface FaceDetector {

    void init();

    List<FaceBox> detect(Bitmap bitmap);

    void release();
}
