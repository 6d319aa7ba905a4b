package androidx.camera.core;

/** Stand-in for CameraX (not served by any registry here): facts about one frame. */
public interface ImageInfo {
    /** Clockwise degrees that turn the frame upright. */
    int getRotationDegrees();
}
