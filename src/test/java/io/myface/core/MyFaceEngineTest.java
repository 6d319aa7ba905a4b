/*
 * Each test starts ML Kit and the engine on the test application and enrols person 0 as u1 through
 * Host.offMain; Host.reset clears everything afterwards. Calls that detect, extract or search go
 * through offMain, while getFace, updateSyncStatus, release, listFaces and compare are called
 * directly.
 */
package io.myface.core;

import static io.myface.testing.Host.offMain;
import static io.myface.testing.Host.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import io.myface.core.model.FaceBox;
import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;
import io.myface.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The engine's own public calls beyond the module's: searchBitmap, updateFaceImage, updateSyncStatus. */
@RunWith(RobolectricTestRunner.class)
public class MyFaceEngineTest {

    private final MyFaceEngine engine = MyFaceEngine.getInstance();

    @Before
    public void setUp() throws Exception {
        Host.initMlKit(RuntimeEnvironment.getApplication());
        engine.init(RuntimeEnvironment.getApplication());
        offMain(() -> enrol("u1", 0));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Takes the first detected face, extracts its embedding and stores it with the picture and the
     * box; get(0) throws if nothing is detected.
     */
    private FaceRecord enrol(String faceId, int p) {
        Bitmap b = person(p);
        FaceBox box = engine.detect(b).get(0);
        return engine.registerWithFaceImage(faceId, "n" + faceId, engine.extract(b, box), b, box);
    }

    @Test
    public void searchBitmapFindsTheLargestFacesPerson() throws Exception {
        // Two people in one picture; since u1 holds person 0, the assertions tie the result to
        // person 0's face rather than person 2's.
        Bitmap group = Host.draw(Host.draw(Host.scene(640, 400), 2, 160, 200, 100), 0, 450, 200, 260);
        MatchResult m = offMain(() -> engine.searchBitmap(group, 0.95f));
        assertTrue(m.matched);
        assertEquals("u1", m.faceId);
        // A scene without faces gives an unmatched result that still reports the threshold it was
        // asked for.
        MatchResult none = offMain(() -> engine.searchBitmap(Host.scene(300, 300), 0.7f));
        assertFalse(none.matched);
        assertEquals(0.7f, none.threshold, 0f);
    }

    @Test
    public void updateFaceImageReplacesThePictureButKeepsTheRest() throws Exception {
        // The sync status is set beforehand so the test can check that replacing the image keeps
        // it.
        engine.updateSyncStatus("u1", 1);
        FaceRecord before = engine.getFace("u1");
        Bitmap b = Host.draw(Host.scene(640, 480), 1, 320, 240, 300);
        FaceRecord after = offMain(() -> engine.updateFaceImage("u1", b, engine.detect(b).get(0)));
        // The replacement is written to the same file path, which is non-empty afterwards, and the
        // stored embedding's first value does not change.
        assertEquals(before.imagePath, after.imagePath);
        assertNotEquals(new File(before.imagePath).length(), 0L);
        assertEquals(1, engine.getFace("u1").syncStatus);
        assertEquals(before.embedding[0], engine.getFace("u1").embedding[0], 0f);
        // An unknown id returns null even when the box is null.
        assertNull(engine.updateFaceImage("nobody", b, null));
    }

    @Test
    public void updateSyncStatusNeedsAStoredRecord() {
        // The padded id still finds u1, so ids are trimmed before the lookup.
        assertTrue(engine.updateSyncStatus(" u1 ", 1));
        assertEquals(1, engine.getFace("u1").syncStatus);
        assertFalse(engine.updateSyncStatus("nobody", 1));
    }

    @Test
    public void callsBeforeInitAreRefused() {
        // After release, listFaces must throw IllegalStateException, while compare still works
        // without init and scores a zero vector as 0.
        engine.release();
        try {
            engine.listFaces();
            throw new AssertionError("listFaces ran without init");
        } catch (IllegalStateException expected) {
            assertEquals(0.0f, engine.compare(new float[]{1}, new float[]{0}), 0f);
        }
    }
}
