/*
 * Turns a face region into an embedding with a LiteRT model read from the app's assets. If the
 * model cannot be loaded or its tensor shapes are unusable, it hands the work to LocalFaceEmbedder
 * instead. init always readies the fallback, then maps the model, builds a two-thread interpreter,
 * reads its tensor shapes into inputH, inputW and outputDim, and sets useLitert only when they
 * validate. extract crops a padded square, scales it to the model input size, normalizes the
 * pixels, runs one inference and L2-normalizes the output. init, extract and release are
 * synchronized on the instance, and lastInitMsg records the outcome of the latest init or release.
 */
package io.myface.core.embed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import io.myface.core.model.FaceBox;
import io.myface.core.util.FaceCropUtil;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.tensorflow.lite.Interpreter;

/**
 * 基于 LiteRT 模型的 embedder（有模型则使用，无模型则降级）。
 * <p>
 * 做什么：
 * <ul>
 *   <li>assets 中有 {@code myface/face_embedder.tflite} 且输入输出形状可用时：用 LiteRT 推理，
 *       输入为 NHWC、RGB、H×W×3（由模型形状决定）、(p−128)/128，
 *       输出为 N 维向量（N 取自模型输出形状），L2 归一后再返回。</li>
 *   <li>没有模型或形状不符时：改用 {@link io.myface.core.embed.LocalFaceEmbedder}。</li>
 * </ul>
 */
public class LitertFaceEmbedder implements FaceEmbedder {

    private static final String TAG = "LitertFaceEmbedder";

    /** 模型在 assets 中的路径。 */
    private static final String MODEL_ASSET = "myface/face_embedder.tflite";

    /**
     * Starting values only; validateAndApplyShapes replaces them with the model's real input size.
     */
    private static final int EXPECT_H = 112;
    private static final int EXPECT_W = 112;
    /** 裁剪人脸时四周的留白比例。 */
    private static final float PAD_RATIO = 0.20f;

    private final Context appContext;
    private final LocalFaceEmbedder fallback = new LocalFaceEmbedder();

    private Interpreter interpreter;
    private boolean useLitert = false;
    private boolean ready = false;

    private int inputH = EXPECT_H;
    private int inputW = EXPECT_W;
    /**
     * Default until a model validates. While the fallback is active, extract returns
     * LocalFaceEmbedder.DIM values, not this many.
     */
    private int outputDim = 192;

    /**
     * Status text for the latest init or release, read through getLastInitMsg.
     */
    private String lastInitMsg = "uninitialized";

    public LitertFaceEmbedder(Context context) {
        // Only the application context is kept; a null context makes init skip the model and use
        // the fallback.
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    @Override
    public synchronized void init() {
        // The fallback is always initialised, even when LiteRT loads.
        fallback.init();
        // State is reset before loading so that a repeated init never keeps an interpreter from an
        // earlier run.
        useLitert = false;
        closeInterpreter();
        lastInitMsg = "fallback LocalFaceEmbedder";
        if (appContext != null) {
            try {
                MappedByteBuffer model = loadModelFile(appContext, MODEL_ASSET);
                Interpreter.Options opts = new Interpreter.Options();
                opts.setNumThreads(2);
                interpreter = new Interpreter(model, opts);
                int[] inShape = interpreter.getInputTensor(0).shape();
                int[] outShape = interpreter.getOutputTensor(0).shape();
                Log.i(TAG, "model loaded inputShape=" + Arrays.toString(inShape)
                        + " outputShape=" + Arrays.toString(outShape) + " bytes=" + model.capacity());

                // On a mismatch the interpreter is closed and the fallback serves every extract
                // call.
                if (!validateAndApplyShapes(inShape, outShape)) {
                    Log.e(TAG, "shape mismatch, fallback LocalFaceEmbedder. expect ~[1,112,112,3] in and [1,N] out, got in="
                            + Arrays.toString(inShape) + " out=" + Arrays.toString(outShape));
                    closeInterpreter();
                    useLitert = false;
                    lastInitMsg = "shape_mismatch fallback local in=" + Arrays.toString(inShape) + " out=" + Arrays.toString(outShape);
                } else {
                    useLitert = true;
                    lastInitMsg = "LiteRT ok in=" + inputH + "x" + inputW + "x3 outDim=" + outputDim
                            + " norm=(p-128)/128";
                    Log.i(TAG, lastInitMsg);
                }
            } catch (Exception e) {
                Log.w(TAG, "LiteRT model missing/failed, fallback LocalFaceEmbedder: " + e.getMessage());
                useLitert = false;
                closeInterpreter();
                lastInitMsg = "no_model fallback local: " + e.getMessage();
            }
        }
        // Set on every path, because the fallback is usable even when the model is not.
        ready = true;
    }

    /**
     * Accepts an input of [b, H, W, 3] (index 0 is not examined) or [H, W, 3], and an output of
     * [b, N] or [N]. Example: [1,112,112,3] in and [1,192] out give 112x112 and 192. Fields are
     * written as the checks pass, so a later failed check can leave inputH and inputW changed;
     * they go unused while useLitert is false.
     */
    private boolean validateAndApplyShapes(int[] inShape, int[] outShape) {
        if (inShape == null || outShape == null) return false;
        if (inShape.length == 4) {
            if (inShape[3] != 3) return false;
            inputH = inShape[1];
            inputW = inShape[2];
        } else if (inShape.length == 3 && inShape[2] == 3) {
            inputH = inShape[0];
            inputW = inShape[1];
        } else {
            return false;
        }
        if (inputH <= 0 || inputW <= 0) return false;
        if (outShape.length == 2) {
            outputDim = outShape[1];
        } else if (outShape.length == 1) {
            outputDim = outShape[0];
        } else {
            return false;
        }
        return outputDim > 0;
    }

    /** Synchronized with init and release, so the interpreter is never closed mid-inference. */
    @Override
    public synchronized float[] extract(Bitmap bitmap, FaceBox box) {
        if (!ready) return null;
        // The fallback runs its own crop and scale, so this method adds no work of its own on that
        // path.
        if (!useLitert || interpreter == null) {
            return fallback.extract(bitmap, box);
        }
        Bitmap crop = FaceCropUtil.cropSquareWithPadding(bitmap, box, PAD_RATIO);
        if (crop == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(crop, inputW, inputH, true);
        // createScaledBitmap can hand back its source when the size already matches, hence the
        // identity checks before recycling the crop.
        if (crop != bitmap && crop != scaled) crop.recycle();
        try {
            ByteBuffer input = bitmapToInputMobileFaceNet(scaled, inputW, inputH);
            float[][] output = new float[1][outputDim];
            interpreter.run(input, output);
            float[] emb = output[0];
            l2Normalize(emb);
            return emb;
        } catch (Exception e) {
            Log.e(TAG, "LiteRT extract failed", e);
            // No fallback here: its LocalFaceEmbedder.DIM entries would not compare with the
            // model's outputDim-length embeddings.
            return null;
        } finally {
            // Recycles the scaled copy unless it is the caller's own bitmap or is already
            // recycled.
            if (scaled != bitmap && !scaled.isRecycled()) scaled.recycle();
        }
    }

    @Override
    public synchronized void release() {
        ready = false;
        closeInterpreter();
        useLitert = false;
        fallback.release();
        lastInitMsg = "released";
    }

    public boolean isUsingLitert() { return useLitert; }
    public int getOutputDim() { return outputDim; }
    public String getLastInitMsg() { return lastInitMsg; }

    private void closeInterpreter() {
        if (interpreter != null) {
            try { interpreter.close(); } catch (Exception ignored) {}
            interpreter = null;
        }
    }

    /**
     * Maps the asset read-only; the mapping stays valid after the stream and descriptor are
     * closed. openFd only works for assets stored uncompressed, and otherwise it throws, which
     * makes init fall back.
     */
    private static MappedByteBuffer loadModelFile(Context context, String assetPath) throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd(assetPath);
        FileInputStream is = new FileInputStream(fd.getFileDescriptor());
        try {
            FileChannel fc = is.getChannel();
            return fc.map(FileChannel.MapMode.READ_ONLY,
                    fd.getStartOffset(), fd.getDeclaredLength());
        } finally {
            try { is.close(); } catch (Exception ignored) {}
            try { fd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * MobileFaceNet 输入: (p - 128) / 128，NHWC 排布，float32。
     */
    private static ByteBuffer bitmapToInputMobileFaceNet(Bitmap bitmap, int w, int h) {
        // One float per channel per pixel. Example: 112 x 112 x 3 x 4 bytes = 150528 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(1 * h * w * 3 * Float.BYTES);
        buf.order(ByteOrder.nativeOrder());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                // Each channel goes from 0..255 to about -1..1: 0 becomes -1.0, 128 becomes 0 and
                // 255 becomes 0.9921875.
                buf.putFloat((Color.red(c) - 128f) / 128f);
                buf.putFloat((Color.green(c) - 128f) / 128f);
                buf.putFloat((Color.blue(c) - 128f) / 128f);
            }
        }
        // The buffer is rewound to position 0 so the interpreter reads it from the first float.
        buf.rewind();
        return buf;
    }

    /**
     * The 1e-12 floor keeps the division finite: an all-zero vector is divided by 1e-6 and stays
     * all zeros.
     */
    private static void l2Normalize(float[] emb) {
        float norm = 0f;
        for (float v : emb) norm += v * v;
        norm = (float) Math.sqrt(Math.max(1e-12f, norm));
        for (int i = 0; i < emb.length; i++) emb[i] /= norm;
    }
}
