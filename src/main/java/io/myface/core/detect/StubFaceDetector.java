/*
 * Ignores pixel content and returns exactly one box for each bitmap with positive width and
 * height, from init until release. It uses the five-argument FaceBox constructor, so no head
 * angles or completeness flag are set here.
 */
package io.myface.core.detect;

import android.graphics.Bitmap;

import io.myface.core.model.FaceBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 占位检测器：把画面中央、边长为短边 2/3 的正方形区域当作人脸返回，
 * 便于在没有真实模型时跑通完整流程。
 */
public class StubFaceDetector implements FaceDetector {

    private boolean ready = false;

    @Override
    public void init() { ready = true; }

    @Override
    public List<FaceBox> detect(Bitmap bitmap) {
        if (!ready || bitmap == null) return Collections.emptyList();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) return Collections.emptyList();
        // Integer division rounds down. Example: 640x480 gives side 480 x 2 / 3 = 320, left (640 -
        // 320) / 2 = 160 and top (480 - 320) / 2 = 80, so the box is (160, 80, 480, 400).
        int side = Math.min(w, h) * 2 / 3;
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        List<FaceBox> one = new ArrayList<>(1);
        one.add(new FaceBox(left, top, left + side, top + side, 0.99f));
        return one;
    }

    @Override
    public void release() { ready = false; }
}
