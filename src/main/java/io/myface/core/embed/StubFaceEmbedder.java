/*
 * Builds a deterministic unit vector from the average color sampled on a coarse grid and the
 * aspect ratio of the box after clipping, so equal inputs always give equal vectors. A null box
 * means the whole bitmap is used.
 */
package io.myface.core.embed;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.myface.core.model.FaceBox;

/**
 * 占位 embedder：由人脸区域的平均颜色与宽高比生成一个确定性的向量。
 * 不具备识别能力，仅用于开发与 UI 验证。
 */
public class StubFaceEmbedder implements FaceEmbedder {

    public static final int DIM = 128;
    private boolean ready = false;

    @Override
    public void init() { ready = true; }

    @Override
    public float[] extract(Bitmap bitmap, FaceBox box) {
        // Returns null before init, after release, for a null bitmap, and, below, for an empty or
        // off-image box.
        if (!ready || bitmap == null) return null;
        int left = 0, top = 0;
        int right = bitmap.getWidth();
        int bottom = bitmap.getHeight();
        if (box != null) {
            left = Math.max(0, box.left);
            top = Math.max(0, box.top);
            right = Math.min(bitmap.getWidth(), box.right);
            bottom = Math.min(bitmap.getHeight(), box.bottom);
        }
        // A box that lies entirely outside the bitmap, or has zero width or height after clipping,
        // ends here.
        if (right <= left || bottom <= top) return null;

        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        // The stride gives about 16 samples per axis. Example: width 200 gives step 200 / 16 = 12,
        // sampling x = 0, 12, ..., 192, which is 17 columns.
        int stepX = Math.max(1, (right - left) / 16);
        int stepY = Math.max(1, (bottom - top) / 16);
        for (int y = top; y < bottom; y += stepY) {
            for (int x = left; x < right; x += stepX) {
                int c = bitmap.getPixel(x, y);
                sumR += Color.red(c);
                sumG += Color.green(c);
                sumB += Color.blue(c);
                count++;
            }
        }
        if (count <= 0) return null;

        float mr = (float) sumR / count / 255f;
        float mg = (float) sumG / count / 255f;
        float mb = (float) sumB / count / 255f;
        float aspect = (float) (right - left) / Math.max(1, bottom - top);

        float[] emb = new float[DIM];
        for (int i = 0; i < DIM; i++) {
            // t runs from 1/128 up to 1. The mean red and green set the sine and cosine
            // frequencies, while blue and the aspect ratio add small periodic offsets scaled by
            // 0.01.
            float t = (i + 1) / (float) DIM;
            emb[i] = (float) Math.sin(t * 6.2831855f * (1f + mr))
                    + (float) Math.cos(t * 6.2831855f * (1f + mg))
                    + mb * (i % 7 - 3) * 0.01f
                    + aspect * (i % 5 - 2) * 0.01f;
        }
        float norm = 0f;
        for (float v : emb) norm += v * v;
        // Normalized to unit length; the 1e-12 floor avoids dividing by zero.
        norm = (float) Math.sqrt(Math.max(1e-12f, norm));
        for (int i = 0; i < emb.length; i++) emb[i] /= norm;
        return emb;
    }

    @Override
    public void release() { ready = false; }
}
