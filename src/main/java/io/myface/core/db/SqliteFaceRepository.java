/*
 * Stores FaceRecords as rows of a single SQLite table keyed by the trimmed face id, opened through
 * SQLiteOpenHelper. Embeddings are packed into little-endian float blobs by floatsToBytes and
 * unpacked by bytesToFloats inside fromCursor, which every read goes through. Each repository
 * method catches its exceptions, logs them and reports failure as false, null, or an empty or
 * partial list. Schema version 2 adds the sync status column.
 */
package io.myface.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.myface.core.model.FaceRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite 实现。把人员入库到应用私有目录的 {@code myface.db}，
 * 表 schema 见 {@link #onCreate(SQLiteDatabase)}。
 *
 * <p><b>表设计（faces）</b>：</p>
 * <pre>
 * face_id      TEXT PRIMARY KEY
 * name         TEXT
 * embedding    BLOB     // float[] 小端序打包，feat 维度 * 4 字节
 * image_path   TEXT     // 落盘的人脸图路径，可空
 * create_time  INTEGER  // 入库时间戳 ms
 * sync_status  INTEGER  // 同步状态，默认 0
 * </pre>
 *
 * <p><b>升级策略</b>：v1→v2 通过 ALTER TABLE 加 sync_status 列；
 * 加列失败时回退 DROP TABLE + onCreate 重建。</p>
 */
public class SqliteFaceRepository extends SQLiteOpenHelper implements FaceRepository {

    private static final String TAG = "SqliteFaceRepository";
    private static final String DB_NAME = "myface.db";
    /**
     * v2: 加 sync_status 列。
     */
    private static final int DB_VERSION = 2;
    private static final String TABLE = "faces";

    /**
     * Taking the application context means the helper keeps no reference to the caller's own
     * context.
     */
    public SqliteFaceRepository(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again after dropping the table; new rows get
        // sync_status 0 by default.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "face_id TEXT PRIMARY KEY,"
                + "name TEXT,"
                + "embedding BLOB,"
                + "image_path TEXT,"
                + "create_time INTEGER,"
                + "sync_status INTEGER DEFAULT 0)");
    }

    /** v1→v2：加 sync_status 列（旧行默认 1）；加列抛异常时回退 DROP+CREATE。 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows carried over from version 1 get sync_status 1 from the column default, while rows
        // inserted under the new schema default to 0. If the ALTER fails, the table is dropped and
        // recreated, and every stored record is lost.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN sync_status INTEGER DEFAULT 1");
            } catch (Exception e) {
                Log.w(TAG, "add sync_status column failed, recreate", e);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        }
    }

    @Override
    public boolean upsert(FaceRecord record) {
        if (record == null || record.faceId == null || record.faceId.trim().isEmpty()) {
            return false;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("face_id", record.faceId.trim());
            cv.put("name", record.name != null ? record.name : "");
            cv.put("embedding", floatsToBytes(record.embedding));
            cv.put("image_path", record.imagePath != null ? record.imagePath : "");
            // A create time of zero or less is replaced with the current time.
            cv.put("create_time", record.createTime > 0 ? record.createTime : System.currentTimeMillis());
            cv.put("sync_status", record.syncStatus);
            SQLiteDatabase db = getWritableDatabase();
            // CONFLICT_REPLACE = 同 face_id 直接覆盖。
            long row = db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on failure, which maps to false; with REPLACE, an
            // existing row with the same face_id is removed and the new one inserted.
            return row >= 0;
        } catch (Exception e) {
            Log.e(TAG, "upsert failed", e);
            return false;
        }
    }

    @Override
    public boolean delete(String faceId) {
        if (faceId == null || faceId.trim().isEmpty()) {
            return false;
        }
        try {
            // True only if at least one row matched the trimmed id.
            int n = getWritableDatabase().delete(TABLE, "face_id=?", new String[]{faceId.trim()});
            return n > 0;
        } catch (Exception e) {
            Log.e(TAG, "delete failed", e);
            return false;
        }
    }

    @Override
    public FaceRecord get(String faceId) {
        if (faceId == null) {
            return null;
        }
        Cursor c = null;
        try {
            // face_id is the primary key, so at most one row can match; the finally block closes
            // the cursor on every path.
            c = getReadableDatabase().query(TABLE, null, "face_id=?", new String[]{faceId.trim()}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return fromCursor(c);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "get failed", e);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public List<FaceRecord> listAll() {
        List<FaceRecord> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Newest records come first; if reading fails midway, the rows read before the error
            // are still returned.
            c = getReadableDatabase().query(TABLE, null, null, null, null, null, "create_time DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    list.add(fromCursor(c));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "listAll failed", e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    @Override
    public void clear() {
        try {
            getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, "clear failed", e);
        }
    }

    // ---------- 工具 ----------

    private static FaceRecord fromCursor(Cursor c) {
        FaceRecord r = new FaceRecord();
        r.faceId = c.getString(c.getColumnIndexOrThrow("face_id"));
        r.name = c.getString(c.getColumnIndexOrThrow("name"));
        r.imagePath = c.getString(c.getColumnIndexOrThrow("image_path"));
        r.createTime = c.getLong(c.getColumnIndexOrThrow("create_time"));
        // A stored embedding that is empty or null comes back as an empty array, never null.
        r.embedding = bytesToFloats(c.getBlob(c.getColumnIndexOrThrow("embedding")));
        // 先查列是否存在再取值——缺列时兜默认 0。
        int idx = c.getColumnIndex("sync_status");
        // getColumnIndex returns -1 for a missing column, which is how the 0 default is chosen.
        r.syncStatus = idx >= 0 ? c.getInt(idx) : 0;
        return r;
    }

    private static byte[] floatsToBytes(float[] arr) {
        // Null and empty arrays are stored as a zero-length blob.
        if (arr == null || arr.length == 0) return new byte[0];
        // Four bytes per float, so a 128-dimension vector becomes a 512-byte blob.
        ByteBuffer buf = ByteBuffer.allocate(arr.length * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : arr) buf.putFloat(v);
        return buf.array();
    }

    private static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null || bytes.length < Float.BYTES) return new float[0];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops trailing bytes that don't fill a whole float: 10 bytes give 2
        // floats, and fewer than 4 bytes give an empty array.
        float[] arr = new float[bytes.length / Float.BYTES];
        for (int i = 0; i < arr.length; i++) arr[i] = buf.getFloat();
        return arr;
    }
}
