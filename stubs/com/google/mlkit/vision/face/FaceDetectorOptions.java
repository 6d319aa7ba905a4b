package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit face detection (not served by any registry here): the detector's options.
 * The stand-in detector reads the minimum face size and whether tracking is on; the modes are kept
 * as given.
 */
public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    final float minFaceSize;
    final boolean trackingEnabled;

    private FaceDetectorOptions(Builder b) {
        this.minFaceSize = b.minFaceSize;
        this.trackingEnabled = b.trackingEnabled;
    }

    public static class Builder {
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled;

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setContourMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public Builder enableTracking() {
            trackingEnabled = true;
            return this;
        }

        /** The smallest face to find, as a share of the picture's shorter side. */
        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
