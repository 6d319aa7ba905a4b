/*
 * Singleton facade that wires a face detector, an embedder, a SQLite-backed repository and a
 * cosine matcher into one API. The API detects faces, extracts embedding vectors, compares and
 * searches them, and manages stored people. Every method that calls ensureInit throws
 * IllegalStateException until init has run; compare and largest don't call it. release tears the
 * components down and clears the flag, so the next init builds fresh ones. Search loads the whole
 * gallery from the repository and passes it to the matcher. Registration fixes the id, can save a
 * cropped face image to disk, then upserts a FaceRecord.
 */
package io.myface.core;

import android.content.Context;
import android.graphics.Bitmap;

import io.myface.core.db.FaceRepository;
import io.myface.core.db.SqliteFaceRepository;
import io.myface.core.detect.FaceDetector;
import io.myface.core.detect.MlKitFaceDetector;
import io.myface.core.embed.FaceEmbedder;
import io.myface.core.embed.LitertFaceEmbedder;
import io.myface.core.match.CosineFaceMatcher;
import io.myface.core.match.FaceMatcher;
import io.myface.core.model.FaceBox;
import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;
import io.myface.core.util.FaceCropUtil;
import io.myface.core.util.FaceImageStore;

import java.util.List;
import java.util.UUID;

/**
 * MyFaceEngine —— 唯一公开入口（单例）。
 *
 * <p>
 * 提供：检测 detect、提特征 extract、比较 compare、检索 search / searchBitmap，
 * 以及基于 {@link FaceRepository} 的人员入库 / 查询 / 删除 / 同步状态更新。
 * </p>
 */
public class MyFaceEngine {

    /**
     * volatile is required by the double-checked locking below, so no thread sees a partly
     * constructed engine.
     */
    private static volatile MyFaceEngine instance;

    private Context appContext;

    private FaceDetector detector;
    private FaceEmbedder embedder;
    private FaceRepository repository;
    private FaceMatcher matcher;

    private boolean initialized = false;
    private String engineInfo = "uninitialized";

    /**
     * The matcher is built here rather than in init, which is why compare works before init and
     * still works after release.
     */
    private MyFaceEngine() {
        // 检索用 cosine
        this.matcher = new CosineFaceMatcher();
    }

    public static MyFaceEngine getInstance() {
        if (instance == null) {
            synchronized (MyFaceEngine.class) {
                if (instance == null) {
                    instance = new MyFaceEngine();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化引擎。幂等：重复调用不会重复构造组件。
     *
     * <p>
     * embedder 优先尝试 LiteRT；不可用时降级本地特征。
     * </p>
     *
     * @param context 任意 Android Context（内部会取 applicationContext）
     */
    public synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }
        // The application context is replaced on every call, but the components are built only on
        // the first call after construction or after release.
        this.appContext = context.getApplicationContext();
        if (initialized) {
            return;
        }

        this.detector = new MlKitFaceDetector();
        this.embedder = new LitertFaceEmbedder(appContext);
        this.repository = new SqliteFaceRepository(appContext);

        detector.init();
        embedder.init();

        // engineInfo reports the active backend: with LiteRT it includes the output dimension;
        // otherwise it appends the embedder's last init message in parentheses when that message
        // is non-empty.
        boolean litertUsed = (embedder instanceof LitertFaceEmbedder)
                && ((LitertFaceEmbedder) embedder).isUsingLitert();
        if (litertUsed) {
            engineInfo = "mlkit+litert+sqlite dim=" + ((LitertFaceEmbedder) embedder).getOutputDim();
        } else {
            String reason = embedder instanceof LitertFaceEmbedder
                    ? ((LitertFaceEmbedder) embedder).getLastInitMsg()
                    : "";
            engineInfo = "mlkit+local+sqlite" + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")");
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getEngineInfo() {
        return engineInfo;
    }

    // ---------------- 检测 / 特征 / 比较 ----------------

    public List<FaceBox> detect(Bitmap bitmap) {
        ensureInit();
        return detector.detect(bitmap);
    }

    public float[] extract(Bitmap bitmap, FaceBox face) {
        ensureInit();
        return embedder.extract(bitmap, face);
    }

    /**
     * No ensureInit here, because the matcher exists from construction.
     */
    public float compare(float[] a, float[] b) {
        return matcher.compare(a, b);
    }

    // ---------------- 检索 ----------------

    public MatchResult search(float[] queryEmbedding, float threshold) {
        ensureInit();
        // Every search reads all records and scans them, so its cost grows with the size of the
        // gallery.
        List<FaceRecord> gallery = repository.listAll();
        return matcher.search(queryEmbedding, gallery, threshold);
    }

    /**
     * 一步从 bitmap 到检索结果：detect → 取最大脸 → extract → search
     */
    public MatchResult searchBitmap(Bitmap bitmap, float threshold) {
        ensureInit();
        List<FaceBox> faces = detect(bitmap);
        FaceBox largest = largest(faces);
        // With no usable face the caller gets a result built from false, two empty strings, 0 and
        // its own threshold, never null.
        if (largest == null) {
            return new MatchResult(false, "", "", 0f, threshold);
        }
        float[] emb = extract(bitmap, largest);
        return search(emb, threshold);
    }

    // ---------------- 入库 ----------------

    /**
     * 注册（已有 embedding），同步状态为 0。
     * faceId 为空时自动生成；同 faceId 重复入库会覆盖旧记录。
     */
    public FaceRecord register(String faceId, String name, float[] embedding, String imagePath) {
        return register(faceId, name, embedding, imagePath, 0);
    }

    /**
     * 注册（已有 embedding + 显式同步状态）。
     *
     * @param faceId     人员 id；为空时自动生成
     * @param name       人员姓名
     * @param embedding  已算好的特征向量
     * @param imagePath  人脸图路径；可空
     * @param syncStatus 同步状态，原样落库
     * @return 构造并提交入库的 FaceRecord
     */
    public FaceRecord register(String faceId, String name, float[] embedding, String imagePath, int syncStatus) {
        ensureInit();
        // A null or blank id becomes "mf_" plus the first 12 hex digits of a dash-free random
        // UUID, 15 characters in all; a given id is trimmed. Because upsert replaces on the same
        // id, re-registering overwrites the old record, create time included.
        String finalId = (faceId != null && !faceId.trim().isEmpty())
                ? faceId.trim()
                : "mf_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

        FaceRecord record = new FaceRecord(
                finalId,
                name != null ? name.trim() : "",
                embedding,
                imagePath,
                System.currentTimeMillis()
        );
        // syncStatus is assigned after construction because the constructor takes no status.
        record.syncStatus = syncStatus;

        repository.upsert(record);
        return record;
    }

    /**
     * 注册并保存人脸图，同步状态为 0。
     */
    public FaceRecord registerWithFaceImage(String faceId, String name, float[] embedding, Bitmap bitmap, FaceBox box) {
        return registerWithFaceImage(faceId, name, embedding, bitmap, box, 0);
    }

    /**
     * 注册并保存人脸图：按 box 外扩切出正方形人脸图落盘（切图为空时存原图），再入库。
     * 落盘失败时图片路径为空串，仍然入库。
     */
    public FaceRecord registerWithFaceImage(String faceId,
                                            String name,
                                            float[] embedding,
                                            Bitmap bitmap,
                                            FaceBox box,
                                            int syncStatus) {
        ensureInit();
        // 确定 faceId：优先外部传入，否则自动生成（与 register 系列保持一致）
        String fid = (faceId != null && !faceId.trim().isEmpty())
                ? faceId.trim()
                : "mf_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

        // The id is settled before the image is saved, so the file is stored under the same id the
        // record gets; register then sees a non-blank id and keeps it.
        String imagePath = "";
        Bitmap crop = null;
        // Any failure in cropping or saving is swallowed and leaves imagePath as "", so the record
        // is still registered, just without an image.
        try {
            // 1) 按人脸框外扩 20% 切正方形人脸图
            crop = FaceCropUtil.cropSquareWithPadding(bitmap, box, 0.20f);
            // 2) 落盘，路径写入记录
            String storedPath = FaceImageStore.save(appContext, fid, crop != null ? crop : bitmap);
            if (storedPath != null) imagePath = storedPath;
        } catch (Throwable ignored) {
        } finally {
            // The crop is recycled only when it is a separate bitmap, so the caller's bitmap is
            // never recycled here.
            if (crop != null && crop != bitmap && !crop.isRecycled()) crop.recycle();
        }

        return register(fid, name, embedding, imagePath, syncStatus);
    }

    /**
     * <b>图库更新</b> —— 用新图片替换已有人员的人脸图，沿用其 embedding、姓名与同步状态。
     *
     * @param faceId 人员 id
     * @param bitmap 新图片
     * @param box    新图片中的人脸框
     * @return 更新后的 FaceRecord；找不到记录或记录无 embedding 返回 null
     */
    public FaceRecord updateFaceImage(String faceId, Bitmap bitmap, FaceBox box) {
        ensureInit();
        FaceRecord existing = getFace(faceId);
        // A record with no embedding is treated like a missing one and yields null. Otherwise the
        // new image is saved under the same id, and the record is rewritten with its old name,
        // embedding and status; its create time becomes the current time because register builds a
        // new record.
        if (existing != null && existing.embedding != null) {
            return registerWithFaceImage(existing.faceId, existing.name, existing.embedding, bitmap, box,
                    existing.syncStatus);
        }
        return null;
    }

    /**
     * <b>同步状态更新</b> —— 读出记录，改写 syncStatus 后重新 upsert。
     *
     * @param faceId     人员 id
     * @param syncStatus 新的同步状态
     * @return true 更新成功；false 找不到记录或存储后端拒
     */
    public boolean updateSyncStatus(String faceId, int syncStatus) {
        ensureInit();
        // getFace trims the id and returns null for a blank one. The record read here keeps its
        // create time, so the upsert rewrites the row with only the status changed.
        FaceRecord r = getFace(faceId);
        if (r == null) {
            return false;
        }
        r.syncStatus = syncStatus;
        return repository.upsert(r);
    }

    public boolean delete(String faceId) {
        ensureInit();
        // The record is read first because its image path can no longer be looked up once the row
        // is gone.
        FaceRecord before = getFace(faceId);
        boolean ok = repository.delete(faceId);
        // Image files are removed only when the repository reports a deleted row; if no record was
        // read, a null path is passed along with the id.
        if (ok) {
            // 删除成功后一并清理人脸图文件
            FaceImageStore.delete(appContext, faceId, before != null ? before.imagePath : null);
        }
        return ok;
    }

    public List<FaceRecord> listFaces() {
        ensureInit();
        return repository.listAll();
    }

    public FaceRecord getFace(String faceId) {
        ensureInit();
        if (faceId == null || faceId.trim().isEmpty()) return null;
        return repository.get(faceId.trim());
    }

    /**
     * 清空所有人员（含图片缓存）。
     */
    public void clearFaces() {
        ensureInit();
        // The SQLite clear logs and swallows its own errors, so the image files below are removed
        // even if clearing the table failed.
        repository.clear();
        FaceImageStore.clearAll(appContext);
    }

    public synchronized void release() {
        if (detector != null) detector.release();
        if (embedder != null) embedder.release();
        // The SQLite helper is closed, since the next init opens a new one.
        if (repository instanceof SqliteFaceRepository) ((SqliteFaceRepository) repository).close();
        // With the flag cleared, every guarded method throws until init runs again, and init
        // rebuilds all components.
        initialized = false;
        engineInfo = "released";
    }

    private void ensureInit() {
        if (!initialized) {
            throw new IllegalStateException("MyFaceEngine 未初始化，请先调用 init");
        }
    }

    /**
     * Picks the box with the largest width times height and skips null entries. On a tie the
     * earlier box stays: 10x10 and 20x5 both give 100, so the 10x10 box wins. A null, empty or
     * all-null list gives null.
     */
    public static FaceBox largest(List<FaceBox> faces) {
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
