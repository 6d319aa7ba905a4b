package com.google.mlkit.vision.face;

/** Stand-in for ML Kit face detection (not served by any registry here): makes a detector. */
public final class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
