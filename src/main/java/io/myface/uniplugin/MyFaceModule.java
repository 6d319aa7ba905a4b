/*
 * Exposes on-device face detection, embedding extraction, comparison, registration, search and
 * record management to uni-app JavaScript, with every method answering through a UniJSCallback
 * with a JSON object whose code is 1 on success and 0 on failure. The image methods share one
 * path: ensureEngine lazily initializes the MyFaceEngine singleton, a Base64 string is decoded
 * into a Bitmap, faces are detected, the largest box is chosen by largest, and an embedding is
 * extracted from it. Each decoded Bitmap is recycled in a finally block. Import and download hand
 * their work to the MyFaceSyncManager singleton and reply from its callback instead of directly.
 */
package io.myface.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.myface.core.MyFaceEngine;
import io.myface.core.model.FaceBox;
import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;
import io.myface.core.sync.MyFaceSyncManager;
import io.myface.core.util.FaceImageStore;
import io.myface.core.util.FaceJsonUtil;

import java.util.List;

public class MyFaceModule extends UniModule {

    /**
     * Returns the application context of the current uni instance, or null when the instance or
     * its context is missing; the application context, not the Activity, is what the engine and
     * sync manager receive.
     */
    private Context appContext() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return null;
        return mUniSDKInstance.getContext().getApplicationContext();
    }

    /**
     * Failure replies carry only code and msg; a null callback drops the reply silently, and every
     * shown caller passes 0 as the code.
     */
    private void fail(UniJSCallback cb, int code, String msg) {
        if (cb == null) return;
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("msg", msg);
        cb.invoke(r);
    }

    /**
     * Fills code 1 and msg "ok" only when absent, so a caller-set code survives; deleteFace relies
     * on this to send code 0 through ok. The passed object itself is modified and sent.
     */
    private void ok(UniJSCallback cb, JSONObject data) {
        if (cb == null) return;
        if (data == null) data = new JSONObject();
        if (!data.containsKey("code")) data.put("code", 1);
        if (!data.containsKey("msg")) data.put("msg", "ok");
        cb.invoke(data);
    }

    /* ================= 初始化 ================= */

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // Unlike the other methods, init calls engine.init directly instead of going through the
        // isInitialized check in ensureEngine. Catching Throwable turns any error, not just
        // exceptions, into a code-0 reply.
        try {
            Context ctx = appContext();
            if (ctx == null) {
                fail(callback, 0, "context 为空");
                return;
            }
            MyFaceEngine.getInstance().init(ctx);
            JSONObject r = new JSONObject();
            r.put("code", 1);
            r.put("msg", "初始化成功");
            // The reply includes whatever getEngineInfo returns, placed under the key engine.
            r.put("engine", MyFaceEngine.getInstance().getEngineInfo());
            ok(callback, r);
        } catch (Throwable t) {
            fail(callback, 0, "初始化失败: " + t.getMessage());
        }
    }

    /**
     * 检测人脸
     * 参数：{ imageBase64: "..." }（不需要 faceId）
     */
    @UniJSMethod(uiThread = false)
    public void detectFaces(JSONObject options, UniJSCallback callback) {
        try {
            // Runs before option validation, so a call with missing options still initializes the
            // engine; an IllegalStateException from a missing context is caught below and reported
            // as the failure message.
            ensureEngine();
            if (options == null || !options.containsKey("imageBase64")) {
                fail(callback, 0, "缺少 imageBase64");
                return;
            }
            // A null return signals a decode failure, which is answered before any engine work.
            Bitmap bmp = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase64"));
            if (bmp == null) {
                fail(callback, 0, "图片解码失败");
                return;
            }
            // The finally block recycles the bitmap on every exit after decoding, including
            // exceptions thrown by detect.
            try {
                List<FaceBox> faces = MyFaceEngine.getInstance().detect(bmp);
                JSONArray arr = new JSONArray();
                for (FaceBox b : faces) arr.add(FaceJsonUtil.boxToJson(b));
                JSONObject r = new JSONObject();
                r.put("code", 1);
                r.put("msg", "ok");
                // Finding no face is not a failure here: the reply has faceCount 0 and an empty
                // faces array, unlike the methods that need one face.
                r.put("faceCount", faces.size());
                r.put("faces", arr);
                // The decoded bitmap's dimensions are returned with the boxes so the box
                // coordinates can be related to the decoded image size.
                r.put("imageWidth", bmp.getWidth());
                r.put("imageHeight", bmp.getHeight());
                ok(callback, r);
            } finally {
                if (!bmp.isRecycled()) bmp.recycle();
            }
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "detectFaces 失败");
        }
    }

    /**
     * 提取人脸特征向量（不保存，仅返回向量）
     * 参数：{ imageBase64: "..." }
     */
    @UniJSMethod(uiThread = false)
    public void extractEmbedding(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            if (options == null || !options.containsKey("imageBase64")) {
                fail(callback, 0, "缺少 imageBase64");
                return;
            }
            Bitmap bmp = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase64"));
            if (bmp == null) {
                fail(callback, 0, "图片解码失败");
                return;
            }
            try {
                List<FaceBox> faces = MyFaceEngine.getInstance().detect(bmp);
                // With several faces, only the one with the largest box area is embedded; the
                // others are ignored.
                FaceBox best = largest(faces);
                if (best == null) {
                    fail(callback, 0, "未检测到人脸");
                    return;
                }
                // The embedding is taken from the full bitmap using the chosen box, so the bitmap
                // must still be unrecycled at this point.
                float[] emb = MyFaceEngine.getInstance().extract(bmp, best);
                if (emb == null) {
                    fail(callback, 0, "特征提取失败");
                    return;
                }
                JSONObject r = new JSONObject();
                r.put("code", 1);
                r.put("msg", "ok");
                r.put("face", FaceJsonUtil.boxToJson(best));
                r.put("embedding", FaceJsonUtil.embeddingToJson(emb));
                // dim is the embedding length, letting the caller check it without parsing the
                // array.
                r.put("dim", emb.length);
                ok(callback, r);
            } finally {
                if (!bmp.isRecycled()) bmp.recycle();
            }
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "extractEmbedding 失败");
        }
    }

    /**
     * 比对两张人脸相似度
     * 参数：{ imageBase641: "...", imageBase642: "...", threshold: 0.6 }
     */
    @UniJSMethod(uiThread = false)
    public void compareFaces(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            if (options == null
                    || !options.containsKey("imageBase641")
                    || !options.containsKey("imageBase642")) {
                fail(callback, 0, "缺少 imageBase641 或 imageBase642");
                return;
            }
            // Defaults to 0.6 only when the key is absent; a key holding JSON null makes
            // fastjson's getFloatValue return 0, so every similarity would then pass.
            float threshold = options.containsKey("threshold")
                    ? options.getFloatValue("threshold") : 0.6f;

            // Both images are decoded before either is checked, so a failure of one must still
            // free the other.
            Bitmap b1 = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase641"));
            Bitmap b2 = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase642"));
            // Recycling whichever bitmap did decode keeps a partial decode failure from holding
            // memory until garbage collection.
            if (b1 == null || b2 == null) {
                if (b1 != null) b1.recycle();
                if (b2 != null) b2.recycle();
                fail(callback, 0, "图片解码失败");
                return;
            }
            try {
                FaceBox box1 = largest(MyFaceEngine.getInstance().detect(b1));
                FaceBox box2 = largest(MyFaceEngine.getInstance().detect(b2));
                // This early return still passes through the finally block, which recycles both
                // bitmaps.
                if (box1 == null || box2 == null) {
                    fail(callback, 0, "某张图未检测到人脸");
                    return;
                }

                float[] e1 = MyFaceEngine.getInstance().extract(b1, box1);
                float[] e2 = MyFaceEngine.getInstance().extract(b2, box2);
                // matched uses an inclusive comparison: with the default threshold 0.6, a
                // similarity of 0.6 is a match and 0.59 is not.
                float sim = MyFaceEngine.getInstance().compare(e1, e2);

                JSONObject r = new JSONObject();
                r.put("code", 1);
                r.put("msg", "ok");
                r.put("similarity", sim);
                r.put("threshold", threshold);
                r.put("matched", sim >= threshold);
                r.put("face1", FaceJsonUtil.boxToJson(box1));
                r.put("face2", FaceJsonUtil.boxToJson(box2));
                ok(callback, r);
            } finally {
                if (!b1.isRecycled()) b1.recycle();
                if (!b2.isRecycled()) b2.recycle();
            }
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "compareFaces 失败");
        }
    }

    /* ================= 注册 / 搜索 ================= */

    /**
     * 录入人脸
     * 参数：{ faceId, name, imageBase64 }
     */
    @UniJSMethod(uiThread = false)
    public void registerFace(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            if (options == null || !options.containsKey("imageBase64")) {
                fail(callback, 0, "缺少 imageBase64");
                return;
            }

            Bitmap bmp = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase64"));
            if (bmp == null) {
                fail(callback, 0, "图片解码失败");
                return;
            }

            try {
                FaceBox best = largest(MyFaceEngine.getInstance().detect(bmp));
                if (best == null) {
                    fail(callback, 0, "未检测到人脸");
                    return;
                }
                float[] emb = MyFaceEngine.getInstance().extract(bmp, best);
                if (emb == null) {
                    fail(callback, 0, "特征提取失败");
                    return;
                }

                // Missing faceId or name become empty strings; the reply later reports rec.faceId
                // and rec.name from the stored record rather than these inputs.
                String faceId = options.containsKey("faceId") ? options.getString("faceId") : "";
                String name = options.containsKey("name") ? options.getString("name") : "";

                // The bitmap and box are passed so the engine can save a face image; because the
                // finally block recycles the bitmap right afterwards, registerWithFaceImage must
                // finish using it before returning.
                FaceRecord rec = MyFaceEngine.getInstance().registerWithFaceImage(faceId, name, emb, bmp, best);
                JSONObject r = new JSONObject();
                r.put("code", 1);
                r.put("msg", "录入成功");
                r.put("faceId", rec.faceId);
                r.put("name", rec.name);
                // imagePath here is the stored path (empty when none), while avatarSrc is its
                // converted form from FaceImageStore.toAvatarSrc.
                r.put("imagePath", rec.imagePath != null ? rec.imagePath : "");
                r.put("avatarSrc", FaceImageStore.toAvatarSrc(rec.imagePath));
                r.put("face", FaceJsonUtil.boxToJson(best));
                r.put("dim", emb.length);
                ok(callback, r);
            } finally {
                if (!bmp.isRecycled()) bmp.recycle();
            }
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "registerFace 失败");
        }
    }

    /**
     * 搜索最接近的人脸
     * 参数：{ imageBase64: "...", threshold: 0.6 }
     */
    @UniJSMethod(uiThread = false)
    public void searchFace(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            if (options == null || !options.containsKey("imageBase64")) {
                fail(callback, 0, "缺少 imageBase64");
                return;
            }
            // Same default as compareFaces: 0.6 when absent, 0 when the key holds JSON null.
            float threshold = options.containsKey("threshold")
                    ? options.getFloatValue("threshold") : 0.6f;

            Bitmap bmp = FaceJsonUtil.decodeBase64Bitmap(options.getString("imageBase64"));
            if (bmp == null) {
                fail(callback, 0, "图片解码失败");
                return;
            }
            try {
                FaceBox best = largest(MyFaceEngine.getInstance().detect(bmp));
                if (best == null) {
                    fail(callback, 0, "未检测到人脸");
                    return;
                }
                float[] emb = MyFaceEngine.getInstance().extract(bmp, best);
                // The match decision is made inside the engine's search; the reply reports
                // m.threshold from the result rather than the local value.
                MatchResult m = MyFaceEngine.getInstance().search(emb, threshold);

                // 命中时补充匹配记录的头像
                String avatarSrc = "";
                // The avatar is looked up only for a match with a non-null id; if the record is no
                // longer found, toAvatarSrc receives null.
                if (m.matched && m.faceId != null) {
                    FaceRecord matchedRec = MyFaceEngine.getInstance().getFace(m.faceId);
                    avatarSrc = FaceImageStore.toAvatarSrc(matchedRec != null ? matchedRec.imagePath : null);
                }

                JSONObject r = new JSONObject();
                r.put("code", 1);
                r.put("msg", m.matched ? "命中" : "未命中");
                r.put("matched", m.matched);
                r.put("faceId", m.faceId);
                r.put("name", m.name);
                r.put("similarity", m.similarity);
                r.put("threshold", m.threshold);
                r.put("avatarSrc", avatarSrc);
                // Here imagePath carries the avatar source, as in listFaces, whereas registerFace
                // returns the stored file path under that key.
                r.put("imagePath", avatarSrc);
                r.put("face", FaceJsonUtil.boxToJson(best));
                ok(callback, r);
            } finally {
                if (!bmp.isRecycled()) bmp.recycle();
            }
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "searchFace 失败");
        }
    }

    /* ================= 管理 ================= */

    @UniJSMethod(uiThread = false)
    public void deleteFace(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            if (options == null || !options.containsKey("faceId")) {
                fail(callback, 0, "缺少 faceId");
                return;
            }
            // delete returns false when no record has the id, which becomes code 0 sent through ok
            // because ok leaves an existing code untouched.
            boolean ok = MyFaceEngine.getInstance().delete(options.getString("faceId"));
            JSONObject r = new JSONObject();
            r.put("code", ok ? 1 : 0);
            r.put("msg", ok ? "删除成功" : "未找到该 faceId");
            ok(callback, r);
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "deleteFace 失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void listFaces(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            // Every stored record is returned in one reply; total equals the number of records
            // from listFaces.
            List<FaceRecord> list = MyFaceEngine.getInstance().listFaces();
            JSONArray arr = new JSONArray();
            for (FaceRecord r : list) {
                JSONObject item = new JSONObject();
                item.put("faceId", r.faceId);
                item.put("name", r.name);
                item.put("createTime", r.createTime);
                // dim is 0 for a record without an embedding array, so the caller can spot such
                // records.
                item.put("dim", r.embedding != null ? r.embedding.length : 0);
                item.put("syncStatus", r.syncStatus);
                // imagePath 与 avatarSrc 都返回头像
                String avatar = FaceImageStore.toAvatarSrc(r.imagePath);
                // Both keys hold the same converted avatar value, not the raw stored path.
                item.put("imagePath", avatar);
                item.put("avatarSrc", avatar);
                arr.add(item);
            }
            JSONObject r = new JSONObject();
            r.put("code", 1);
            r.put("msg", "ok");
            r.put("total", list.size());
            r.put("list", arr);
            ok(callback, r);
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "listFaces 失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void importPersonFaces(JSONObject options, UniJSCallback callback) {
        try {
            Context ctx = appContext();
            if (ctx == null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                ctx = mUniSDKInstance.getContext().getApplicationContext();
            }
            if (ctx == null) {
                fail(callback, 0, "context 为空");
                return;
            }
            JSONArray arr = null;
            if (options != null) {
                // Accepts the array under list, rows or records, checked in that order; the first
                // key present is used even if a later one also exists.
                if (options.containsKey("list")) arr = options.getJSONArray("list");
                else if (options.containsKey("rows")) arr = options.getJSONArray("rows");
                else if (options.containsKey("records")) arr = options.getJSONArray("records");
            }
            // An absent key and an empty array are both rejected with the same message.
            if (arr == null || arr.isEmpty()) {
                fail(callback, 0, "list 不能为空");
                return;
            }

            // The engine is initialized here directly rather than through ensureEngine, before the
            // sync manager is obtained with the same context.
            MyFaceEngine.getInstance().init(ctx);
            MyFaceSyncManager sync = MyFaceSyncManager.getInstance(ctx);
            // The reply comes from onSuccess or onFailure, possibly after this method returns; the
            // outer catch covers only errors thrown before importPersonFaces returns.
            sync.importPersonFaces(arr, new MyFaceSyncManager.SyncCallback() {
                @Override
                public void onSuccess(String message) {
                    JSONObject r = new JSONObject();
                    r.put("code", 1);
                    r.put("msg", message != null ? message : "同步完成");
                    ok(callback, r);
                }

                @Override
                public void onFailure(String error) {
                    fail(callback, 0, error != null ? error : "同步失败");
                }
            });
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "importPersonFaces 失败");
        }
    }

    /**
     * 从服务器下载已录入人脸到本地
     * 参数：{ deviceCode, url, faceStatus }
     */
    @UniJSMethod(uiThread = false)
    public void downloadFacesFromServer(JSONObject options, UniJSCallback callback) {
        try {
            Context ctx = appContext();
            if (ctx == null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                ctx = mUniSDKInstance.getContext().getApplicationContext();
            }
            if (ctx == null) {
                fail(callback, 0, "context 为空");
                return;
            }

            // The value is trimmed, so a whitespace-only deviceCode is rejected the same as a
            // missing one.
            String deviceCode = "";
            if (options != null && options.containsKey("deviceCode")) {
                String dc = options.getString("deviceCode");
                deviceCode = dc != null ? dc.trim() : "";
            }
            if (deviceCode.isEmpty()) {
                fail(callback, 0, "deviceCode 不能为空");
                return;
            }

            // The url is trimmed and validated the same way as deviceCode, after it.
            String url = "";
            if (options != null && options.containsKey("url")) {
                String u = options.getString("url");
                url = u != null ? u.trim() : "";
            }
            if (url.isEmpty()) {
                fail(callback, 0, "url 不能为空");
                return;
            }

            // Stays null when the key is absent or holds JSON null; otherwise getIntValue converts
            // the value to an int.
            Integer faceStatus = null;
            if (options != null && options.containsKey("faceStatus") && options.get("faceStatus") != null) {
                faceStatus = options.getIntValue("faceStatus");
            }

            MyFaceEngine.getInstance().init(ctx);
            MyFaceSyncManager sync = MyFaceSyncManager.getInstance(ctx);
            // deviceCode, url and the optional faceStatus go to the sync manager unchanged; as
            // with import, the reply arrives through the callback.
            sync.downloadFacesFromServer(deviceCode, url, faceStatus, new MyFaceSyncManager.SyncCallback() {
                @Override
                public void onSuccess(String message) {
                    JSONObject r = new JSONObject();
                    r.put("code", 1);
                    r.put("msg", message != null ? message : "同步完成");
                    ok(callback, r);
                }

                @Override
                public void onFailure(String error) {
                    fail(callback, 0, error != null ? error : "同步失败");
                }
            });
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "downloadFacesFromServer 失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void clearFaces(JSONObject options, UniJSCallback callback) {
        try {
            ensureEngine();
            // Clearing goes through the engine after ensureEngine, so it also works on a
            // not-yet-initialized engine by initializing it first.
            MyFaceEngine.getInstance().clearFaces();
            JSONObject r = new JSONObject();
            r.put("code", 1);
            r.put("msg", "已清空");
            ok(callback, r);
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "clearFaces 失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void release(JSONObject options, UniJSCallback callback) {
        try {
            // release skips ensureEngine, so it needs no context and does not initialize an engine
            // just to release it.
            MyFaceEngine.getInstance().release();
            JSONObject r = new JSONObject();
            r.put("code", 1);
            r.put("msg", "已释放");
            ok(callback, r);
        } catch (Throwable t) {
            fail(callback, 0, t.getMessage() != null ? t.getMessage() : "release 失败");
        }
    }

    /* ================= Helpers ================= */

    private void ensureEngine() {
        // Initializes the engine only when isInitialized reports false; an IllegalStateException
        // is thrown only in that case when no context is available.
        Context ctx = appContext();
        if (ctx == null && mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ctx = mUniSDKInstance.getContext().getApplicationContext();
        }
        MyFaceEngine eng = MyFaceEngine.getInstance();
        // Skipping init when already initialized means repeated calls from the image methods cost
        // only this check.
        if (!eng.isInitialized()) {
            if (ctx == null) throw new IllegalStateException("context 为空，无法初始化");
            eng.init(ctx);
        }
    }

    /**
     * Returns null for a null or empty list or one holding only null entries. Because the
     * comparison is strict, ties keep the earlier box: boxes of 100x120 (12000) and 110x110
     * (12100) give the second, but two equal areas give the first. Starting area at -1 lets a lone
     * zero-area box still be chosen.
     */
    private static FaceBox largest(List<FaceBox> faces) {
        if (faces == null || faces.isEmpty()) return null;
        FaceBox best = null;
        int area = -1;
        for (FaceBox b : faces) {
            if (b == null) continue;
            int a = b.width() * b.height();
            if (a > area) {
                area = a;
                best = b;
            }
        }
        return best;
    }
}
