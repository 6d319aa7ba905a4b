/*
 * Pulls person records from a server in pages, or takes a given JSON array, and enrolls each one
 * in MyFaceEngine under the server's person id. For each record it decodes the base64 image, picks
 * the largest detected face, extracts an embedding and registers it. A process-wide singleton runs
 * all jobs on one background thread. An atomic flag allows only one import or download at a time
 * and is released on every path that claimed it. Outcomes reach SyncCallback as success/fail/skip
 * counts. Validation rejections are reported on the caller's thread, and everything else on the
 * worker thread.
 */
package io.myface.core.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.myface.core.MyFaceEngine;
import io.myface.core.model.FaceBox;
import io.myface.core.model.FaceRecord;
import io.myface.core.util.FaceImageStore;
import io.myface.core.util.FaceJsonUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 从云端拉取人员数据并入库到 MyFaceEngine。
 */
public class MyFaceSyncManager {

    private static final String TAG = "MyFaceSync";
    /**
     * Sent as the request's page size. It is also used to decide whether another page exists when
     * the server reports no total.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Applied to each page request: 15 s to connect and 60 s for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MyFaceSyncManager instance;

    /**
     * Only the application context is stored, so the singleton does not keep a shorter-lived
     * context alive.
     */
    private final Context appContext;
    /**
     * One worker thread, so queued jobs run strictly one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by both entry points, so an import and a download can never overlap.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    private MyFaceSyncManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore the argument.
     */
    public static MyFaceSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MyFaceSyncManager.class) {
                if (instance == null) {
                    instance = new MyFaceSyncManager(context);
                }
            }
        }
        return instance;
    }

    public interface SyncCallback {
        void onSuccess(String message);
        void onFailure(String message);
    }

    /**
     * 解析人员 JSONArray 并批量注册到 MyFaceEngine。
     * <p>
     * 要求与 {@link #downloadFacesFromServer} 相同：含可用的业务主键（{@code id} 等）、{@code fullName}、{@code faceBase}。
     */
    public void importPersonFaces(final JSONArray persons, final SyncCallback callback) {
        // Tests and claims the flag in one step. If another job holds it, the call is rejected
        // without clearing it.
        if (!downloading.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onFailure("正在下载中，请稍后再试");
            }
            return;
        }
        // The flag was already claimed above, so it must be released before this early return.
        if (persons == null || persons.isEmpty()) {
            downloading.set(false);
            if (callback != null) {
                callback.onFailure("人员列表为空");
            }
            return;
        }
        executor.execute(() -> {
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger fail = new AtomicInteger(0);
            AtomicInteger skip = new AtomicInteger(0);
            try {
                MyFaceEngine engine = MyFaceEngine.getInstance();
                // The engine is initialised on the worker thread before any record is processed.
                engine.init(appContext);
                processRecords(persons, success, fail, skip);
                String msg = "下载完成，成功: " + success.get() + ", 失败: " + fail.get() + ", 跳过: " + skip.get();
                Log.i(TAG, msg);
                if (callback != null) {
                    callback.onSuccess(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "importPersonFaces failed", e);
                if (callback != null) {
                    callback.onFailure("入库异常: " + (e.getMessage() != null ? e.getMessage() : "unknown"));
                }
            } finally {
                downloading.set(false);
            }
        });
    }

    /**
     * POST JSON: {"deviceCode","current","size", 可选 "faceStatus"} → 分页下载；单次请求最大 {@value #PAGE_SIZE} 条。
     */
    public void downloadFacesFromServer(String deviceCode, String url, SyncCallback callback) {
        downloadFacesFromServer(deviceCode, url, null, callback);
    }

    /**
     * @param faceStatus 与服务端约定的过滤条件，不需要则传 null 省略字段
     */
    public void downloadFacesFromServer(String deviceCode, String url, Integer faceStatus, SyncCallback callback) {
        if (!downloading.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onFailure("正在下载中，请稍后再试");
            }
            return;
        }
        // Null arguments become empty strings, so they fail the emptiness checks below instead of
        // throwing.
        final String dc = deviceCode != null ? deviceCode.trim() : "";
        final String requestUrl = url != null ? url.trim() : "";
        if (dc.isEmpty()) {
            downloading.set(false);
            if (callback != null) {
                callback.onFailure("deviceCode 不能为空");
            }
            return;
        }
        if (requestUrl.isEmpty()) {
            downloading.set(false);
            if (callback != null) {
                callback.onFailure("url 不能为空");
            }
            return;
        }

        executor.execute(() -> {
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger fail = new AtomicInteger(0);
            AtomicInteger skip = new AtomicInteger(0);
            try {
                MyFaceEngine engine = MyFaceEngine.getInstance();
                engine.init(appContext);

                // Pages are numbered from 1.
                int current = 1;
                long fetched = 0L;
                while (true) {
                    JSONObject body = postPage(requestUrl, dc, current, PAGE_SIZE, faceStatus);
                    // postPage returns null for non-2xx responses. Returning here still releases
                    // the flag in the finally block.
                    if (body == null) {
                        finishFail(callback, "网络请求失败或响应为空");
                        return;
                    }
                    // The code is checked only when present. A response is accepted if the code is
                    // 200, 0 or 1, or if a "data" key exists whatever the code. For example,
                    // {"code":500,"data":{...}} proceeds.
                    if (body.containsKey("code")) {
                        int code = body.getIntValue("code");
                        boolean okCode = code == 200 || code == 0 || code == 1 || body.containsKey("data");
                        if (!okCode) {
                            String msg = body.getString("msg");
                            finishFail(callback, msg != null ? msg : "业务失败 code=" + code);
                            return;
                        }
                    }
                    JSONObject data = body.getJSONObject("data");
                    if (data == null) {
                        finishFail(callback, "响应缺少 data 字段");
                        return;
                    }

                    // A missing or zero total switches paging to the page-size rule below.
                    long total = data.getLongValue("total");
                    JSONArray records = data.getJSONArray("records");
                    int n = records != null ? records.size() : 0;
                    if (n > 0) {
                        processRecords(records, success, fail, skip);
                    }
                    fetched += n;

                    // With total 2500, pages of 1000, 1000 and 500 bring fetched to 2500 and stop.
                    // Without a total, a full page of 1000 requests the next page, while 999
                    // stops.
                    boolean hasMore;
                    if (total > 0) {
                        hasMore = fetched < total;
                    } else {
                        hasMore = n >= PAGE_SIZE;
                    }
                    // The n == 0 check ends the loop when the server claims more records than it
                    // delivers.
                    if (!hasMore || n == 0) {
                        break;
                    }
                    current++;
                }

                String msg = "下载完成，成功: " + success.get() + ", 失败: " + fail.get() + ", 跳过: " + skip.get();
                Log.i(TAG, msg);
                if (callback != null) {
                    callback.onSuccess(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "download failed", e);
                if (callback != null) {
                    callback.onFailure("下载异常: " + (e.getMessage() != null ? e.getMessage() : "unknown"));
                }
            } finally {
                downloading.set(false);
            }
        });
    }

    /**
     * Only reports the failure. The flag is released by the caller's finally block.
     */
    private void finishFail(SyncCallback callback, String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    /**
     * Adds each record's outcome to the shared counters. Missing name, image or id, URL images,
     * undecodable images, no detected face, no embedding and exceptions all count as fail. Records
     * that already have an embedding count as skip, and new registrations count as success. One
     * bad record never stops the rest of the batch.
     */
    private void processRecords(JSONArray records,
                                AtomicInteger success,
                                AtomicInteger fail,
                                AtomicInteger skip) {
        for (int i = 0; i < records.size(); i++) {
            JSONObject item = records.getJSONObject(i);
            // Several alternative keys are tried in order, so differently shaped payloads still
            // yield a name and an image.
            String fullName = firstString(item, "fullName", "name", "personName", "nickName", "realName");
            String faceBase = firstString(item, "faceBase", "faceImage", "face", "photo", "avatar", "faceUrl");
            if (fullName == null || fullName.trim().isEmpty() || faceBase == null || faceBase.trim().isEmpty()) {
                fail.incrementAndGet();
                continue;
            }
            faceBase = faceBase.trim();
            // Image URLs are not fetched. Only inline base64 data is accepted.
            if (faceBase.startsWith("http://") || faceBase.startsWith("https://")) {
                fail.incrementAndGet();
                continue;
            }

            String name = fullName.trim();
            String b64 = normalizeBase64(faceBase);
            // faceId 使用服务端人员主键，而不是姓名
            String faceId = extractServerPersonKey(item);
            if (faceId.isEmpty()) {
                Log.w(TAG, "skip: missing server id/userId, name=" + name);
                fail.incrementAndGet();
                continue;
            }

            MyFaceEngine engine = MyFaceEngine.getInstance();
            // Looks up the record by server id, so re-running a sync does not duplicate people.
            FaceRecord existing = engine.getFace(faceId);
            if (existing != null && existing.embedding != null && existing.embedding.length > 0) {
                // 已有 embedding：不覆盖，但若库中没有有效展示图，则用 faceBase 补存
                if (!FaceImageStore.hasValidImage(existing.imagePath)) {
                    Bitmap bmpFix = FaceJsonUtil.decodeBase64Bitmap(b64);
                    if (bmpFix != null) {
                        try {
                            List<FaceBox> boxesFix = engine.detect(bmpFix);
                            FaceBox bestFix = largest(boxesFix);
                            engine.updateFaceImage(faceId, bmpFix, bestFix);
                        } catch (Exception e) {
                            Log.w(TAG, "补存展示图失败 faceId=" + faceId, e);
                        } finally {
                            if (!bmpFix.isRecycled()) {
                                bmpFix.recycle();
                            }
                        }
                    }
                }
                // Marks the record as synced (1) even though its embedding is not replaced.
                if (existing.syncStatus != 1) {
                    engine.updateSyncStatus(faceId, 1);
                }
                skip.incrementAndGet();
                continue;
            }

            Bitmap bmp = FaceJsonUtil.decodeBase64Bitmap(b64);
            if (bmp == null) {
                fail.incrementAndGet();
                continue;
            }
            try {
                List<FaceBox> boxes = engine.detect(bmp);
                FaceBox best = largest(boxes);
                // Images with no detected face count as failures.
                if (best == null) {
                    fail.incrementAndGet();
                    continue;
                }
                float[] embed = engine.extract(bmp, best);
                if (embed == null) {
                    fail.incrementAndGet();
                    continue;
                }
                engine.registerWithFaceImage(faceId, name, embed, bmp, best, 1);
                success.incrementAndGet();
            } catch (Exception e) {
                Log.w(TAG, "register fail name=" + name, e);
                fail.incrementAndGet();
            } finally {
                // finally also runs on the continue statements above, so every decoded bitmap is
                // recycled on every path.
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
    }

    /** 后台主键：按 {@code id}、{@code bindId}、{@code userId}、{@code personId}、{@code sysPersonId} 顺序取第一个有效值 */
    private static String extractServerPersonKey(JSONObject item) {
        if (item == null) {
            return "";
        }
        String[] order = new String[]{"id", "bindId", "userId", "personId", "sysPersonId"};
        for (String k : order) {
            if (item.containsKey(k)) {
                Object v = item.get(k);
                if (v != null) {
                    String s = String.valueOf(v).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) {
                        return s;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Sends one page request such as {"deviceCode":"D1","current":2,"size":1000}. faceStatus is
     * added only when non-null. Returns the parsed JSON on 2xx. Any other status is logged with
     * its body and returns null. IO errors and timeouts propagate to the worker's catch block.
     */
    private static JSONObject postPage(String urlStr,
                                       String deviceCode,
                                       int current,
                                       int size,
                                       Integer faceStatus) throws Exception {
        HttpURLConnection conn = null;
        try {
            JSONObject req = new JSONObject();
            req.put("deviceCode", deviceCode);
            req.put("current", current);
            req.put("size", size);
            if (faceStatus != null) {
                req.put("faceStatus", faceStatus);
            }
            byte[] payload = req.toJSONString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            // The body must be fully written and closed before getResponseCode sends the request
            // and waits for the reply.
            os.close();

            int code = conn.getResponseCode();
            // The error stream may be null, and readAll turns that into an empty string.
            InputStream in = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String raw = readAll(in);
            if (code < 200 || code >= 300) {
                Log.e(TAG, "http " + code + " body=" + raw);
                return null;
            }
            return JSONObject.parseObject(raw);
        } finally {
            if (conn != null) {
                // Disconnects whether the request succeeded, failed or threw.
                conn.disconnect();
            }
        }
    }

    /**
     * Lines are joined without separators, which leaves JSON intact. The reader and the stream are
     * closed on exit.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Removes a data-URI header and line breaks. For example, "data:image/jpeg;base64,AB\nCD"
     * becomes "ABCD". Text without the "data:" prefix keeps everything before its first comma.
     */
    private static String normalizeBase64(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        int comma = t.indexOf(',');
        if (t.startsWith("data:") && comma > 0) {
            t = t.substring(comma + 1);
        }
        return t.replace("\n", "").replace("\r", "");
    }

    /**
     * Applies the same rules as extractServerPersonKey, but returns null instead of "" when no key
     * has a usable value.
     */
    private static String firstString(JSONObject item, String... keys) {
        if (item == null || keys == null) {
            return null;
        }
        for (String k : keys) {
            if (k != null && item.containsKey(k)) {
                Object v = item.get(k);
                if (v != null) {
                    String s = String.valueOf(v).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the box with the largest width × height. The earliest box wins ties, and null entries
     * are skipped. Because bestArea starts at -1, a zero-area box can still be chosen. Returns
     * null when the list is null, empty or contains only null entries.
     */
    private static FaceBox largest(List<FaceBox> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            return null;
        }
        FaceBox best = null;
        int bestArea = -1;
        for (FaceBox b : boxes) {
            if (b == null) {
                continue;
            }
            int area = b.width() * b.height();
            if (area > bestArea) {
                bestArea = area;
                best = b;
            }
        }
        return best;
    }
}
