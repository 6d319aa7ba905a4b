package androidx.camera.core;

/** Stand-in for CameraX (not served by any registry here): which camera to open. The stand-in has one. */
public final class CameraSelector {

    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
