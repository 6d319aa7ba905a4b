package androidx.camera.core;

/**
 * Stand-in for CameraX (not served by any registry here): the preview use case. The stand-in
 * camera draws nothing into the surface it is given.
 */
public final class Preview extends UseCase {

    /** Receives the preview's output. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
