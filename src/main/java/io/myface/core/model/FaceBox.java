/*
 * Holds one detected face as a pixel rectangle whose right and bottom edges are exclusive, plus a
 * detection score. The eight-argument constructor also records the three pose angles and sets
 * hasPose. Neither constructor sets complete, so it stays false until a caller sets it.
 */
package io.myface.core.model;

/**
 * 人脸框（像素坐标，右/下边界不含），附检测分数与可选的头部欧拉角。
 */
public class FaceBox {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float score;
    /** 俯仰（抬头低头）。 */
    public float eulerX;
    /** 偏航（左右转头）。 */
    public float eulerY;
    /** 翻滚（头歪斜）。 */
    public float eulerZ;
    /** 是否带有姿态数据。 */
    public boolean hasPose;
    /** 人脸是否完整位于画面内。 */
    public boolean complete;

    /** 不带姿态数据。 */
    public FaceBox(int left, int top, int right, int bottom, float score) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.score = score;
    }

    /** 带姿态数据（hasPose=true）。 */
    public FaceBox(int left, int top, int right, int bottom, float score,
                   float eulerX, float eulerY, float eulerZ) {
        this(left, top, right, bottom, score);
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.hasPose = true;
    }

    /**
     * Because the right edge is exclusive, left 10 and right 110 give a width of 100 pixels.
     */
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
