/*
 * Decides whether a detected face counts as frontal by comparing the absolute Euler angles on a
 * FaceBox with per-axis limits. It also reports whether the box is flagged complete. The
 * single-argument isFrontal delegates with the default limits.
 */
package io.myface.core.util;

import io.myface.core.model.FaceBox;

/**
 * 人脸姿态（欧拉角）判定：人脸正对相机的朝向阈值检测（偏航/俯仰/翻滚）。
 * 角度均以绝对值（度）比较。
 */
public final class FacePoseUtil {

    /** 默认偏航阈值（度）：左右转头。 */
    public static final float DEFAULT_MAX_YAW = 18f;
    /** 默认俯仰阈值（度）：抬头低头。 */
    public static final float DEFAULT_MAX_PITCH = 18f;
    /** 默认翻滚阈值（度）：头歪斜。 */
    public static final float DEFAULT_MAX_ROLL = 22f;

    private FacePoseUtil() {
    }

    /** 用默认阈值判断是否正脸。 */
    public static boolean isFrontal(FaceBox box) {
        return isFrontal(box, DEFAULT_MAX_YAW, DEFAULT_MAX_PITCH, DEFAULT_MAX_ROLL);
    }

    /**
     * 正脸三重阈值检测。
     * <p>
     * 无姿态数据（hasPose=false）时直接通过；
     * 有姿态数据时：偏航|eulerY|≤maxYaw、俯仰|eulerX|≤maxPitch、翻滚|eulerZ|≤maxRoll 全满足才算正脸。
     */
    public static boolean isFrontal(FaceBox box, float maxYawDeg, float maxPitchDeg, float maxRollDeg) {
        if (box == null) return false;
        // A box without pose data passes, so only faces with known angles can be rejected.
        if (!box.hasPose) {
            return true;
        }
        float yaw = Math.abs(box.eulerY);
        float pitch = Math.abs(box.eulerX);
        float roll = Math.abs(box.eulerZ);
        // With the defaults, an eulerY of -20 gives a yaw of 20, which is above 18, so the result
        // is false even if the other angles are zero. A value exactly at a limit passes.
        return yaw <= maxYawDeg && pitch <= maxPitchDeg && roll <= maxRollDeg;
    }

    /** 人脸是否完整（complete=true）。 */
    public static boolean isComplete(FaceBox box) {
        return box != null && box.complete;
    }
}
