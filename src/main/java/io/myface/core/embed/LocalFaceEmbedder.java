/*
 * Crops a padded square around the box, scales it to 112x112 and derives the vector from that
 * image alone, so the result depends only on the pixels and the box. extract returns null before
 * init, after release, for a null bitmap, or when cropping fails. No state other than the ready
 * flag is kept between calls.
 */
package io.myface.core.embed;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.myface.core.model.FaceBox;
import io.myface.core.util.FaceCropUtil;

/**
 * 不用任何模型即可输出 128 维 embedding。
 * 流程：灰度→直方图均衡→8x8 网格的均值与标准差→L2 归一。
 */
public class LocalFaceEmbedder implements FaceEmbedder {

    public static final int DIM = 128;
    /**
     * 112 / 8 = 14 pixels per cell, so the grid covers the scaled image exactly, with no leftover
     * rows or columns.
     */
    private static final int SIZE = 112;
    private static final int GRID = 8; // 8x8 = 64 cells * 2 statistics = 128 dims
    private static final float PAD_RATIO = 0.20f;

    private boolean ready = false;

    @Override
    public void init() { ready = true; }

    @Override
    public float[] extract(Bitmap bitmap, FaceBox box) {
        if (!ready || bitmap == null) return null;
        Bitmap crop = FaceCropUtil.cropSquareWithPadding(bitmap, box, PAD_RATIO);
        if (crop == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(crop, SIZE, SIZE, true);
        if (crop != bitmap && crop != scaled) crop.recycle();
        try {
            float[] gray = toEqualizedGray(scaled);
            return gridStatsEmbedding(gray);
        } finally {
            if (scaled != bitmap && !scaled.isRecycled()) scaled.recycle();
        }
    }

    @Override
    public void release() { ready = false; }

    private static float[] toEqualizedGray(Bitmap b) {
        int n = SIZE * SIZE;
        int[] hist = new int[256];
        float[] raw = new float[n];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = b.getPixel(x, y);
                // Weighted luma, truncated to an integer and clamped into 0..255 so it is always a
                // valid histogram index.
                int gray = (int) (0.299f * Color.red(p)
                        + 0.587f * Color.green(p)
                        + 0.114f * Color.blue(p));
                gray = Math.max(0, Math.min(255, gray));
                raw[y * SIZE + x] = gray;
                hist[gray]++;
            }
        }
        int[] cdf = new int[256];
        cdf[0] = hist[0];
        for (int i = 1; i < 256; i++) cdf[i] = cdf[i - 1] + hist[i];
        // cdfMin is the pixel count of the darkest level present, so that level maps to 0.
        int cdfMin = 0;
        for (int i = 0; i < 256; i++) {
            if (hist[i] != 0) { cdfMin = cdf[i]; break; }
        }
        // Example: a uniform image has every pixel at one level, so cdfMin = n and the denominator
        // becomes max(1, 0) = 1, and every output is 0.
        float denom = Math.max(1, n - cdfMin);
        float[] eq = new float[n];
        for (int i = 0; i < n; i++) {
            int g = (int) raw[i];
            // The output lies in 0..1; the brightest level present has cdf = n and maps to exactly
            // 1.
            eq[i] = (cdf[g] - cdfMin) / denom;
        }
        return eq;
    }

    private static float[] gridStatsEmbedding(float[] gray) {
        float[] emb = new float[DIM];
        int cell = SIZE / GRID;
        int idx = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                float sum = 0f, sum2 = 0f;
                int count = 0;
                int y0 = gy * cell;
                int x0 = gx * cell;
                for (int y = y0; y < y0 + cell; y++) {
                    for (int x = x0; x < x0 + cell; x++) {
                        float v = gray[y * SIZE + x];
                        sum += v;
                        sum2 += v * v;
                        count++;
                    }
                }
                float mean = sum / Math.max(1, count);
                // Variance is computed as E[v²] minus mean²; float rounding can make it slightly
                // negative, which the clamp below turns into 0.
                float var = (sum2 / Math.max(1, count)) - mean * mean;
                // Values alternate mean then standard deviation for each cell, row by row: emb[0]
                // and emb[1] belong to the top-left cell, and emb[126] and emb[127] to the
                // bottom-right cell.
                emb[idx++] = mean;
                emb[idx++] = (float) Math.sqrt(Math.max(0f, var));
            }
        }
        float norm = 0f;
        for (float v : emb) norm += v * v;
        norm = (float) Math.sqrt(Math.max(1e-12f, norm));
        for (int i = 0; i < emb.length; i++) emb[i] /= norm;
        return emb;
    }
}
