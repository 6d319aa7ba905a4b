/*
 * Mutable holder for one enrolled face: id, display name, embedding, image path, creation time and
 * sync flag. The full constructor always starts a record unsynced (0) and keeps the caller's
 * embedding array rather than copying it.
 */
package io.myface.core.model;

public class FaceRecord {
    public String faceId;
    public String name;
    public float[] embedding;
    public String imagePath;
    public long createTime;
    public int syncStatus; // 0-未同步 1-已同步

    public FaceRecord() {
    }

    public FaceRecord(String faceId, String name, float[] embedding, String imagePath, long createTime) {
        this.faceId = faceId;
        this.name = name;
        this.embedding = embedding;
        this.imagePath = imagePath;
        this.createTime = createTime;
        this.syncStatus = 0;
    }
}
