package io.myface.core.db;

import io.myface.core.model.FaceRecord;

import java.util.List;

/**
 * 人脸入库后的"仓库"抽象。所有"存到哪里"的后端都通过这个接口暴露，业务代码不直接碰具体实现。
 *
 * <p>
 * 入参/返回均为 {@link FaceRecord}。检索时由 {@link FaceRecord#embedding} 直接拿特征向量。
 * </p>
 *
 * <p>
 * <b>命名约定</b>：
 * <ul>
 * <li>{@link #upsert} —— 同 faceId 不存在则插入、存在则覆盖</li>
 * <li>{@link #delete} —— 按 faceId 删除，找不到返回 false 不抛</li>
 * <li>{@link #listAll} —— 拉取所有</li>
 * <li>{@link #clear} —— 全清</li>
 * </ul>
 * </p>
 *
 * <p>
 * <b>线程语义</b>：由实现自决。
 * </p>
 */
public interface FaceRepository {

    /** 插入或覆盖；同 faceId 重写为更新。返回 true 表示成功写入。 */
    boolean upsert(FaceRecord record);

    /** 按 faceId 删除；找不到返回 false（不抛）。 */
    boolean delete(String faceId);

    /** 按 faceId 取一条；找不到返回 null。 */
    FaceRecord get(String faceId);

    /**
     * 拉取所有 record，检索时全量扫描。
     */
    List<FaceRecord> listAll();

    /** 全清空所有人员。 */
    void clear();
}
