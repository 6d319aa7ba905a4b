/*
 * Each test opens a fresh SqliteFaceRepository on the test application's database and checks what
 * it reads back. It covers ids that differ only by surrounding spaces, exact float round trips,
 * null and empty embeddings and paths, newest-first order by create time, and opening a database
 * that was written at version 1 without a sync column.
 */
package io.myface.core.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.myface.core.model.FaceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The gallery in SQLite: upsert, the embedding blob, order, delete and the v1 to v2 upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SqliteFaceRepositoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void upsertOverwritesTheSameIdAndKeepsTheEmbedding() {
        SqliteFaceRepository repo = new SqliteFaceRepository(ctx);
        // " u1 " and "u1" name the same row, so the second upsert replaces the first and the list
        // keeps one row.
        repo.upsert(new FaceRecord(" u1 ", "old", new float[]{1f, -2.5f}, null, 10L));
        FaceRecord newer = new FaceRecord("u1", "new", new float[]{0.125f, Float.MIN_VALUE, -0f}, "/p.jpg", 20L);
        newer.syncStatus = 1;
        repo.upsert(newer);
        List<FaceRecord> all = repo.listAll();
        assertEquals(1, all.size());
        FaceRecord r = repo.get(" u1");
        assertEquals("new", r.name);
        assertEquals(1, r.syncStatus);
        // Values such as Float.MIN_VALUE come back from the blob with zero tolerance.
        assertArrayEquals(new float[]{0.125f, Float.MIN_VALUE, -0f}, r.embedding, 0f);
        // A blank id is refused and the upsert returns false.
        assertFalse(repo.upsert(new FaceRecord(" ", "blank", null, null, 1L)));
    }

    @Test
    public void listIsNewestFirstAndEmptyEmbeddingsReadBackEmpty() {
        SqliteFaceRepository repo = new SqliteFaceRepository(ctx);
        repo.upsert(new FaceRecord("old", "a", null, null, 10L));
        repo.upsert(new FaceRecord("new", "b", new float[0], null, 20L));
        List<FaceRecord> all = repo.listAll();
        assertEquals("new", all.get(0).faceId);
        // The older row, listed second, was stored with a null embedding and a null path, and they
        // read back as an empty array and an empty string.
        assertEquals(0, all.get(1).embedding.length);
        assertEquals("", all.get(1).imagePath);
        assertFalse(repo.delete("missing"));
        repo.clear();
        assertEquals(0, repo.listAll().size());
        assertNull(repo.get("new"));
    }

    @Test
    public void upgradeFromV1KeepsRowsAndMarksThemSynced() {
        // Writes a version-1 table without a sync column straight into myface.db and closes it, so
        // opening the repository next has to upgrade it.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("myface.db"), null);
        v1.execSQL("CREATE TABLE faces (face_id TEXT PRIMARY KEY, name TEXT, embedding BLOB, image_path TEXT, create_time INTEGER)");
        v1.execSQL("INSERT INTO faces VALUES (?, ?, ?, ?, ?)", new Object[]{"u1", "a", new byte[]{0, 0, (byte) 0x80, 0x3f}, "", 5});
        v1.setVersion(1);
        v1.close();
        SqliteFaceRepository repo = new SqliteFaceRepository(ctx);
        FaceRecord r = repo.get("u1");
        // Rows carried over from version 1 read back with syncStatus 1, while a row inserted after
        // the upgrade gets 0.
        assertEquals(1, r.syncStatus);
        assertArrayEquals(new float[]{1f}, r.embedding, 0f);
        repo.upsert(new FaceRecord("u2", "b", null, null, 6L));
        assertEquals(0, repo.get("u2").syncStatus);
    }
}
