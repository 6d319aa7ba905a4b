package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX (not served by any registry here): one camera frame; the analyzer closes it. */
public interface ImageProxy extends AutoCloseable {

    Bitmap toBitmap();

    ImageInfo getImageInfo();

    @Override
    void close();
}
