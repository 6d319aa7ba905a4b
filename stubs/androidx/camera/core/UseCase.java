package androidx.camera.core;

/** Stand-in for CameraX (not served by any registry here): a use of the camera that is bound to a lifecycle. */
public abstract class UseCase {
}
