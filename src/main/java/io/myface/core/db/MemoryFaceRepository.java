/*
 * Keeps records in a ConcurrentHashMap keyed by the trimmed face id, so the data lasts only as
 * long as this object.
 */
package io.myface.core.db;

import io.myface.core.model.FaceRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存实现（线程安全）。
 *
 * <p>
 * 进程重启即丢——需要持久化请用 {@link SqliteFaceRepository}。
 * </p>
 */
public class MemoryFaceRepository implements FaceRepository {

    private final ConcurrentHashMap<String, FaceRecord> map = new ConcurrentHashMap<>();

    @Override
    public boolean upsert(FaceRecord record) {
        if (record == null || record.faceId == null || record.faceId.trim().isEmpty()) {
            return false;
        }
        // Only the key is trimmed; the record is stored as given, so its own faceId field may keep
        // surrounding spaces.
        map.put(record.faceId.trim(), record);
        return true;
    }

    @Override
    public boolean delete(String faceId) {
        if (faceId == null || faceId.trim().isEmpty()) {
            return false;
        }
        // True only when an entry existed under the trimmed id.
        return map.remove(faceId.trim()) != null;
    }

    @Override
    public FaceRecord get(String faceId) {
        if (faceId == null) {
            return null;
        }
        return map.get(faceId.trim());
    }

    @Override
    public List<FaceRecord> listAll() {
        // Returns a copy, so callers can change the list without touching the map; the order
        // follows the map, not the create time.
        return new ArrayList<>(map.values());
    }

    @Override
    public void clear() {
        map.clear();
    }
}
