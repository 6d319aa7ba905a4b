/*
 * Converts between face data and fastjson values. A FaceBox becomes a JSONObject, an embedding
 * float array maps to and from a JSONArray, and Base64 text decodes to a Bitmap, with or without a
 * data URI prefix.
 */
package io.myface.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.myface.core.model.FaceBox;

/**
 * fastjson 辅助：人脸框、特征向量与 Base64 图片的转换。
 */
public final class FaceJsonUtil {

    private FaceJsonUtil() {
    }

    public static Bitmap decodeBase64Bitmap(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        String raw = b64.trim();
        int comma = raw.indexOf(',');
        // For a data URI such as data:image/jpeg;base64,..., only the text after the first comma
        // is kept. Plain Base64 passes through unchanged.
        if (raw.startsWith("data:") && comma > 0) {
            raw = raw.substring(comma + 1);
        }
        try {
            byte[] data = Base64.decode(raw, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static JSONObject boxToJson(FaceBox box) {
        JSONObject o = new JSONObject();
        if (box == null) {
            // A null box gives an empty object rather than null.
            return o;
        }
        o.put("left", box.left);
        o.put("top", box.top);
        o.put("right", box.right);
        o.put("bottom", box.bottom);
        o.put("score", box.score);
        o.put("width", box.width());
        o.put("height", box.height());
        return o;
    }

    public static JSONArray embeddingToJson(float[] emb) {
        JSONArray arr = new JSONArray();
        if (emb == null) {
            return arr;
        }
        for (float v : emb) {
            arr.add(v);
        }
        return arr;
    }

    public static float[] jsonToEmbedding(JSONArray arr) {
        // A null or empty array gives null, not a zero-length array. A null element inside the
        // array reads as 0.
        if (arr == null || arr.isEmpty()) {
            return null;
        }
        float[] emb = new float[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            emb[i] = arr.getFloatValue(i);
        }
        return emb;
    }
}
