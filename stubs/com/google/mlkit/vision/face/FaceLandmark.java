package com.google.mlkit.vision.face;

import android.graphics.PointF;

/** Stand-in for ML Kit face detection (not served by any registry here): one point of a face. */
public class FaceLandmark {

    public static final int MOUTH_BOTTOM = 0;
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final PointF position;

    FaceLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
