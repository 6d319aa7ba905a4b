package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX (not served by any registry here) and for the camera itself, a device. The
 * process has one provider with one camera. The camera takes no pictures: the example or a test
 * hands it each frame with {@link #deliverFrame}, which goes to every bound image analysis while
 * the owner's lifecycle is at least started.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private LifecycleOwner owner;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    public synchronized void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector,
                                             UseCase... useCases) {
        this.owner = lifecycleOwner;
        for (UseCase u : useCases) {
            bound.add(u);
        }
    }

    public synchronized void unbindAll() {
        bound.clear();
        owner = null;
    }

    /**
     * The device's part: hands one frame to the bound analyzers and waits, up to 10 seconds, until
     * each has closed it. Returns how many analyzers took it.
     */
    public static int deliverFrame(Bitmap frame, int rotationDegrees) throws InterruptedException {
        List<ImageAnalysis> targets = new ArrayList<>();
        synchronized (INSTANCE) {
            if (INSTANCE.owner == null
                    || !INSTANCE.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return 0;
            }
            for (UseCase u : INSTANCE.bound) {
                if (u instanceof ImageAnalysis) targets.add((ImageAnalysis) u);
            }
        }
        int taken = 0;
        for (ImageAnalysis analysis : targets) {
            CountDownLatch closed = new CountDownLatch(1);
            if (analysis.post(new Frame(frame, rotationDegrees, closed))) {
                taken++;
                closed.await(10, TimeUnit.SECONDS);
            }
        }
        return taken;
    }

    private static final class Frame implements ImageProxy, ImageInfo {
        private final Bitmap bitmap;
        private final int rotation;
        private final CountDownLatch closed;

        Frame(Bitmap bitmap, int rotation, CountDownLatch closed) {
            this.bitmap = bitmap;
            this.rotation = rotation;
            this.closed = closed;
        }

        @Override
        public Bitmap toBitmap() {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotation;
        }

        @Override
        public void close() {
            closed.countDown();
        }
    }
}
