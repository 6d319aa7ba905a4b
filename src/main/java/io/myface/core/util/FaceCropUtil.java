/*
 * Turns a face box into a square crop of the source bitmap. The box is grown by pad times its
 * width and height and clipped to the image, and a square whose side is the longer edge is centred
 * on that region. The square is then shifted back inside the image, and if the image is too small
 * to hold it, it is trimmed to a centred square. Returns null when the source is null or empty, or
 * when no positive area remains.
 */
package io.myface.core.util;

import android.graphics.Bitmap;

import io.myface.core.model.FaceBox;

/**
 * 根据 FaceBox 从原图裁出方形头像位图（按宽高各扩展一定比例）。
 */
public final class FaceCropUtil {

    private FaceCropUtil() {
    }

    /**
     * @param src   原图
     * @param box   人脸框，为 null 时以整张图为范围
     * @param pad   相对框宽高的扩展比例（0.12 表示上下左右各多留约 12% 宽高）
     */
    public static Bitmap cropSquareWithPadding(Bitmap src, FaceBox box, float pad) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        int left;
        int top;
        int right;
        int bottom;
        if (box == null) {
            left = 0;
            top = 0;
            right = w;
            bottom = h;
        } else {
            // With pad 0.1 and a box whose width() and height() are 40 and 60, pw is 4 and ph is
            // 6.
            int pw = Math.round(box.width() * pad);
            int ph = Math.round(box.height() * pad);
            left = Math.max(0, box.left - pw);
            top = Math.max(0, box.top - ph);
            right = Math.min(w, box.right + pw);
            bottom = Math.min(h, box.bottom + ph);
        }
        int cw = right - left;
        int ch = bottom - top;
        if (cw <= 0 || ch <= 0) {
            return null;
        }
        // On a 100x100 image with padded region (6,14)-(54,86), side is 72, the centre is (30,50)
        // and sl is -6. The shift below then moves the square to columns 0..72 and rows 14..86.
        int side = Math.max(cw, ch);
        int cx = left + cw / 2;
        int cy = top + ch / 2;
        // half rounds down, but sr and sb add the full side, so an odd side keeps its length.
        int half = side / 2;
        int sl = cx - half;
        int st = cy - half;
        int sr = sl + side;
        int sb = st + side;
        // 平移裁正，尽量不出界
        if (sl < 0) {
            sr -= sl;
            sl = 0;
        }
        if (st < 0) {
            sb -= st;
            st = 0;
        }
        if (sr > w) {
            int d = sr - w;
            // If sl is already at 0, sl cannot move further left, so the width shrinks below side.
            // The step at the end then restores a square.
            sl = Math.max(0, sl - d);
            sr = w;
        }
        if (sb > h) {
            int d = sb - h;
            st = Math.max(0, st - d);
            sb = h;
        }
        if (sr <= sl || sb <= st) {
            return null;
        }
        // 强制方形（clamp 后仍可能非正方形）
        int cropW = sr - sl;
        int cropH = sb - st;
        // Example: a 50-wide image with a 40x60 region gives side 60, which clamps to 50x60.
        // Trimming to 50 moves st down by 5 to keep the square centred.
        if (cropW != cropH) {
            int side2 = Math.min(cropW, cropH);
            sl += (cropW - side2) / 2;
            st += (cropH - side2) / 2;
            cropW = side2;
            cropH = side2;
        }
        return Bitmap.createBitmap(src, sl, st, cropW, cropH);
    }
}
