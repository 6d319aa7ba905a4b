/*
 * Runs ML Kit face detection synchronously on a bitmap and turns each face found into a FaceBox
 * whose box is clipped to the image, with a fixed score and the three head Euler angles. Each box
 * also carries a flag that is set only when the raw box and four landmarks all lie at least a
 * margin inside the image edges. init builds the ML Kit client once and sets ready; detect returns
 * an empty list before init, after release, and on interruption, cancellation, timeout or any
 * other failure. init and release are synchronized on the instance; detect is not.
 */
package io.myface.core.detect;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import io.myface.core.model.FaceBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 基于 ML Kit Face Detection 的人脸检测器。
 * <p>
 * 返回人脸框、头部欧拉角（pitch/yaw/roll），并标记人脸是否完整位于画面内：
 * 人脸框与 4 个关键点都需距离画面边缘至少 margin（短边 × {@link #EDGE_MARGIN_RATIO}，至少 4 像素）。
 */
public class MlKitFaceDetector implements FaceDetector {

    private static final String TAG = "MlKitFaceDetector";

    /** 边缘留白占画面短边的比例。 */
    private static final float EDGE_MARGIN_RATIO = 0.04f;

    /**
     * Created by init and closed by release; null before init and after release.
     */
    private com.google.mlkit.vision.face.FaceDetector detector;
    /**
     * Set by init and cleared by release; detect returns an empty list while it is false.
     */
    private boolean ready = false;

    @Override
    public synchronized void init() {
        // Repeated calls keep the existing client, so a second init without a release in between
        // does nothing.
        if (ready && detector != null) return;
        // All landmarks are requested because isCompleteFace needs the two eye, nose base and
        // mouth bottom positions; contours and classification are off, and tracking lets faces
        // carry a tracking ID.
        FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .enableTracking()
                .setMinFaceSize(0.15f)
                .build();
        detector = FaceDetection.getClient(opts);
        ready = true;
    }

    @Override
    public List<FaceBox> detect(Bitmap bitmap) {
        if (!ready || detector == null || bitmap == null) return Collections.emptyList();
        try {
            // Rotation 0 means the bitmap is processed exactly as it is, with no rotation applied.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // Blocks the calling thread for up to 2 seconds; a slower result ends in the
            // TimeoutException branch.
            List<Face> faces = Tasks.await(detector.process(image), 2, TimeUnit.SECONDS);
            if (faces == null || faces.isEmpty()) return Collections.emptyList();
            final int imgW = bitmap.getWidth();
            final int imgH = bitmap.getHeight();
            final int minDim = Math.min(imgW, imgH);
            // Example: 640x480 gives minDim 480, 480 x 0.04 = 19.2, rounded to 19; an 80x80 image
            // gives 3.2, rounded to 3, raised to the floor of 4.
            final int margin = Math.max(4, Math.round(minDim * EDGE_MARGIN_RATIO));

            List<FaceBox> out = new ArrayList<>(faces.size());
            for (Face f : faces) {
                // The raw box can extend past the image; the FaceBox below gets clipped
                // coordinates, but isCompleteFace is given this unclipped rectangle so a face cut
                // off by an edge fails the margin test.
                Rect r = f.getBoundingBox();
                // ML Kit 不返回检测置信度，这里使用固定值。
                float score = (f.getTrackingId() != null) ? 0.95f : 0.99f;
                FaceBox b = new FaceBox(
                        Math.max(0, r.left), Math.max(0, r.top),
                        Math.min(imgW, r.right), Math.min(imgH, r.bottom),
                        score,
                        f.getHeadEulerAngleX(),
                        f.getHeadEulerAngleY(),
                        f.getHeadEulerAngleZ());
                // The completeness flag is written to the public field after construction, not
                // passed to the constructor.
                b.complete = isCompleteFace(f, r, imgW, imgH, margin);
                out.add(b);
            }
            return out;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that Tasks.await cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } catch (CancellationException ce) {
            return Collections.emptyList();
        } catch (TimeoutException te) {
            Log.w(TAG, "detect timeout");
            return Collections.emptyList();
        } catch (Exception e) {
            // Task failures reach this branch; if the thread has been interrupted the result is
            // dropped without logging, otherwise the error is logged. Both paths return an empty
            // list.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            Log.e(TAG, "detect failed", e);
            return Collections.emptyList();
        }
    }

    /**
     * 判定一张人脸是否整张位于画面中。
     * <p>条件：</p>
     * <ol>
     *   <li>boundingBox 距画面各边至少 margin；</li>
     *   <li>左眼、右眼、鼻底、嘴下 4 个关键点都存在，且距画面各边至少 margin。</li>
     * </ol>
     */
    private static boolean isCompleteFace(Face face, Rect box, int imgW, int imgH, int margin) {
        // Invalid arguments count as an incomplete face rather than throwing.
        if (face == null || box == null || imgW <= 0 || imgH <= 0) return false;
        // Uses the unclipped box, so any part outside the image fails. Example: with margin 19 on
        // a 640-wide image, right must be at most 621 and left at least 19.
        if (box.left < margin || box.top < margin
                || box.right > imgW - margin || box.bottom > imgH - margin) {
            return false;
        }
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);
        FaceLandmark mouthBottom = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
        // A single missing landmark is enough to mark the face incomplete.
        if (leftEye == null || rightEye == null || noseBase == null || mouthBottom == null) return false;
        return inBounds(leftEye.getPosition(), imgW, imgH, margin)
                && inBounds(rightEye.getPosition(), imgW, imgH, margin)
                && inBounds(noseBase.getPosition(), imgW, imgH, margin)
                && inBounds(mouthBottom.getPosition(), imgW, imgH, margin);
    }

    /**
     * Limits are inclusive: with margin 19 on a 640-wide image, x = 19 and x = 621 both pass,
     * while 18.9 fails.
     */
    private static boolean inBounds(PointF p, int imgW, int imgH, int margin) {
        if (p == null) return false;
        return p.x >= margin && p.y >= margin
                && p.x <= imgW - margin && p.y <= imgH - margin;
    }

    @Override
    public synchronized void release() {
        // Once ready is cleared, detect calls that observe it return an empty list, and a later
        // init builds a new client.
        ready = false;
        if (detector != null) {
            // Errors from close are ignored so the field is always reset to null and init can
            // rebuild it.
            try { detector.close(); } catch (Exception ignored) {}
            detector = null;
        }
    }
}
