package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ML Kit face detection (not served by any registry here): one found face. Its
 * landmarks sit at fixed shares of the box (the subject's left eye on the picture's right), and its
 * head angles are 0, since the stand-in does not estimate pose.
 */
public class Face {

    private final Rect boundingBox;
    private final Integer trackingId;
    private final Map<Integer, FaceLandmark> landmarks = new HashMap<>();

    Face(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        put(FaceLandmark.LEFT_EYE, 0.65f, 0.40f);
        put(FaceLandmark.RIGHT_EYE, 0.35f, 0.40f);
        put(FaceLandmark.NOSE_BASE, 0.50f, 0.62f);
        put(FaceLandmark.MOUTH_BOTTOM, 0.50f, 0.80f);
    }

    private void put(int type, float fx, float fy) {
        PointF p = new PointF(boundingBox.left + fx * boundingBox.width(),
                boundingBox.top + fy * boundingBox.height());
        landmarks.put(type, new FaceLandmark(p));
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks.get(type);
    }
}
