package io.myface.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 人脸缩略图本地存储。
 * <p>
 * 存储目录：{@code filesDir/myface/faces/<faceId>.jpg}。
 * <p>
 * {@code http(s)://} 与 {@code server}/{@code remote} 不视为有效的本地图片。
 */
public final class FaceImageStore {

    private static final String DIR = "myface/faces";
    private static final String TAG = "FaceImageStore";

    private FaceImageStore() {
    }

    /**
     * Rejects empty input, the markers server and remote in any letter case, and http or https
     * URLs. It then accepts only an existing regular file that holds at least one byte.
     */
    public static boolean hasValidImage(@Nullable String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }
        String path = imagePath.trim();
        if ("server".equalsIgnoreCase(path) || "remote".equalsIgnoreCase(path)) {
            return false;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return false;
        }
        File file = new File(stripFileScheme(path));
        return file.isFile() && file.length() > 0L;
    }

    @Nullable
    public static String save(Context context, String faceId, Bitmap bitmap) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        String id = faceId == null ? "" : faceId.trim();
        if (id.isEmpty()) {
            return null;
        }
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR);
        // mkdirs is tried only when the directory is missing. If it fails, the method returns null
        // before any file is opened.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "mkdir failed: " + dir.getAbsolutePath());
            return null;
        }
        // Example: the id "a/b c" is written as a_b_c.jpg. Ids that differ only in replaced
        // characters map to the same file.
        File out = new File(dir, safeName(id) + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // Writes at quality 90. A false result from compress counts as failure and yields null
            // instead of a path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                Log.e(TAG, "compress failed faceId=" + id);
                return null;
            }
            fos.flush();
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "save failed faceId=" + id, e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Removes two files: the recorded image path, when it passes hasValidImage, and the file that
     * save would have produced for faceId. A record whose path differs from the canonical name
     * therefore still loses its file. The first removal runs even when context is null, and every
     * error is swallowed.
     */
    public static void delete(Context context, String faceId, @Nullable String imagePath) {
        try {
            if (hasValidImage(imagePath)) {
                new File(stripFileScheme(imagePath.trim())).delete();
            }
        } catch (Throwable ignored) {
        }
        if (context == null || faceId == null || faceId.trim().isEmpty()) {
            return;
        }
        try {
            File base = new File(context.getApplicationContext().getFilesDir(), DIR);
            File file = new File(base, safeName(faceId.trim()) + ".jpg");
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 删除目录 {@code filesDir/myface/faces} 下的所有文件；目录不存在时静默跳过。
     */
    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        try {
            File dir = new File(context.getApplicationContext().getFilesDir(), DIR);
            // listFiles returns null when the directory is missing or unreadable. The loop removes
            // only regular files, so subdirectories stay.
            File[] kids = dir.listFiles();
            if (kids == null) {
                return;
            }
            for (File kid : kids) {
                if (kid != null && kid.isFile()) {
                    kid.delete();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "clearAll failed", t);
        }
    }

    public static String toAvatarSrc(@Nullable String imagePath) {
        if (!hasValidImage(imagePath)) {
            return "";
        }
        String abs = stripFileScheme(imagePath.trim());
        if (abs.startsWith("/")) {
            return "file://" + abs;
        }
        return abs;
    }

    public static String stripFileScheme(String path) {
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path;
    }

    /**
     * Keeps ASCII letters, digits, dot, underscore and hyphen, and replaces every other character
     * with an underscore.
     */
    private static String safeName(String faceId) {
        return faceId.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
