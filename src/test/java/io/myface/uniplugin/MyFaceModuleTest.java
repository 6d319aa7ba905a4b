/*
 * Runs each JS job of MyFaceModule as the host would, checking code, msg and payload fields. ask
 * turns key/value pairs into arguments and waits on a worker thread for the callback's answer,
 * through Host.call. Pictures come from Host: a person alone in 480×480, or people drawn at chosen
 * places and sizes in a scene, so tests can tell which face a box or vector came from. setUp
 * builds a fresh module and tearDown clears the engine singletons.
 */
package io.myface.uniplugin;

import static io.myface.testing.Host.args;
import static io.myface.testing.Host.base64;
import static io.myface.testing.Host.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.myface.core.MyFaceEngine;
import io.myface.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BiConsumer;

/** Each JS job of MyFaceModule as the host calls it: off the main thread, answers through the callback. */
@RunWith(RobolectricTestRunner.class)
public class MyFaceModuleTest {

    /**
     * A fresh module over the application, made in setUp for each test.
     */
    private MyFaceModule module;

    @Before
    public void setUp() {
        module = Host.module(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Releases the engine and clears the engine and sync manager instances.
        Host.reset();
    }

    /**
     * Pairs alternate key, value, and are built into the job's arguments by Host.args.
     */
    private JSONObject ask(BiConsumer<JSONObject, UniJSCallback> method, Object... keyValues) throws Exception {
        return Host.call(method, args(keyValues));
    }

    /**
     * Asserts code 1 so that a failed registration stops the test at setup.
     */
    private void register(String faceId, String name, int p) throws Exception {
        assertEquals(1, ask(module::registerFace, "faceId", faceId, "name", name, "imageBase64", base64(person(p)))
                .getIntValue("code"));
    }

    @Test
    public void initReportsTheLocalEmbedderWhenNoModelShips() throws Exception {
        JSONObject r = ask(module::init);
        assertEquals(1, r.getIntValue("code"));
        // The actual engine string serves as the failure message.
        assertTrue(r.getString("engine"), r.getString("engine").startsWith("mlkit+local+sqlite"));
    }

    @Test
    public void detectFacesBoxesEveryFace() throws Exception {
        // Person 0 is centred at x 160 and person 1 at x 480, both 220 high, in a 640×400 scene.
        String two = base64(Host.draw(Host.draw(Host.scene(640, 400), 0, 160, 200, 220), 1, 480, 200, 220));
        JSONObject r = ask(module::detectFaces, "imageBase64", two);
        assertEquals(2, r.getIntValue("faceCount"));
        assertEquals(640, r.getIntValue("imageWidth"));
        JSONObject left = r.getJSONArray("faces").getJSONObject(0);
        // The first face's right edge lies below the midpoint 320, so it is the left-hand face.
        assertTrue(left.getIntValue("right") < 320);
        // Width is right minus left.
        assertEquals(left.getIntValue("right") - left.getIntValue("left"), left.getIntValue("width"));
    }

    @Test
    public void extractEmbeddingGivesTheLargestFacesVector() throws Exception {
        // Person 0 is 100 high and person 1 is 300 high. The big face's half-width is 300 × 1.00 /
        // 2 = 150, so its left edge is about 300. The small face's right edge is about 160 + 35 =
        // 195.
        Object big = base64(Host.draw(Host.draw(Host.scene(640, 400), 0, 160, 200, 100), 1, 450, 200, 300));
        JSONObject r = ask(module::extractEmbedding, "imageBase64", big);
        assertEquals(128, r.getIntValue("dim"));
        assertEquals(128, r.getJSONArray("embedding").size());
        // A left edge above 250 can only belong to the larger face, so the vector is taken from
        // it.
        assertTrue(r.getJSONObject("face").getIntValue("left") > 250);
    }

    @Test
    public void compareFacesMatchesOnlyTheSamePerson() throws Exception {
        // Person 0 again, but smaller (200 high) and off-centre, at (300,220) in a 640×480 scene.
        String other = base64(Host.draw(Host.scene(640, 480), 0, 300, 220, 200));
        JSONObject same = ask(module::compareFaces, "imageBase641", base64(person(0)), "imageBase642", other,
                "threshold", 0.95);
        JSONObject stranger = ask(module::compareFaces, "imageBase641", base64(person(0)),
                "imageBase642", base64(person(2)), "threshold", 0.95);
        assertTrue(same.getBooleanValue("matched"));
        assertFalse(stranger.getBooleanValue("matched"));
        assertTrue(stranger.getFloatValue("similarity") < same.getFloatValue("similarity"));
        // With only the first image given, the job names both keys in its refusal.
        assertEquals("缺少 imageBase641 或 imageBase642", ask(module::compareFaces, "imageBase641", "x").getString("msg"));
    }

    @Test
    public void registerFaceStoresRecordAndThumbnail() throws Exception {
        JSONObject r = ask(module::registerFace, "faceId", " u1 ", "name", "张三", "imageBase64", base64(person(0)));
        // Surrounding spaces in the faceId are trimmed.
        assertEquals("u1", r.getString("faceId"));
        assertEquals(128, r.getIntValue("dim"));
        assertTrue(new File(r.getString("imagePath")).isFile());
        assertEquals("file://" + r.getString("imagePath"), r.getString("avatarSrc"));
        // no faceId: one is made up
        r = ask(module::registerFace, "imageBase64", base64(person(1)));
        // Without a faceId the job makes one: "mf_" and twelve lowercase hex digits.
        assertTrue(r.getString("faceId").matches("mf_[0-9a-f]{12}"));
    }

    @Test
    public void searchFaceHitsTheRegisteredPersonAndMissesAStranger() throws Exception {
        register("u1", "张三", 0);
        register("u2", "李四", 1);
        JSONObject hit = ask(module::searchFace, "imageBase64",
                base64(Host.draw(Host.scene(640, 480), 1, 400, 260, 220)), "threshold", 0.95);
        assertEquals("命中", hit.getString("msg"));
        assertEquals("u2", hit.getString("faceId"));
        assertEquals("李四", hit.getString("name"));
        assertTrue(hit.getString("avatarSrc").startsWith("file://"));
        JSONObject miss = ask(module::searchFace, "imageBase64", base64(person(2)), "threshold", 0.95);
        assertFalse(miss.getBooleanValue("matched"));
        // A miss gives an empty avatarSrc rather than a path.
        assertEquals("", miss.getString("avatarSrc"));
    }

    @Test
    public void listFacesListsEveryone() throws Exception {
        register("u1", "张三", 0);
        register("u2", "李四", 1);
        JSONObject r = ask(module::listFaces);
        assertEquals(2, r.getIntValue("total"));
        JSONArray list = r.getJSONArray("list");
        // Read at index 0; every entry carries dim, syncStatus and avatarSrc.
        JSONObject newest = list.getJSONObject(0);
        assertEquals(128, newest.getIntValue("dim"));
        // Faces added by registerFace start with syncStatus 0.
        assertEquals(0, newest.getIntValue("syncStatus"));
        assertTrue(newest.getString("avatarSrc").startsWith("file://"));
    }

    @Test
    public void deleteFaceRemovesRecordAndThumbnail() throws Exception {
        JSONObject reg = ask(module::registerFace, "faceId", "u1", "imageBase64", base64(person(0)));
        JSONObject r = ask(module::deleteFace, "faceId", "u1");
        assertEquals(1, r.getIntValue("code"));
        // Deleting the record removes its thumbnail file too.
        assertFalse(new File(reg.getString("imagePath")).exists());
        r = ask(module::deleteFace, "faceId", "u1");
        // Deleting the same id a second time answers code 0 with a not-found message.
        assertEquals(0, r.getIntValue("code"));
        assertEquals("未找到该 faceId", r.getString("msg"));
    }

    @Test
    public void clearFacesEmptiesTheGallery() throws Exception {
        register("u1", "张三", 0);
        assertEquals(1, ask(module::clearFaces).getIntValue("code"));
        // After clearFaces the list is empty.
        assertEquals(0, ask(module::listFaces).getIntValue("total"));
    }

    @Test
    public void releaseStopsTheEngineUntilItIsNeededAgain() throws Exception {
        ask(module::init);
        assertEquals(1, ask(module::release).getIntValue("code"));
        // release leaves the engine uninitialised.
        assertFalse(MyFaceEngine.getInstance().isInitialized());
        // the next job starts it again
        assertEquals(1, ask(module::detectFaces, "imageBase64", base64(person(0))).getIntValue("faceCount"));
    }

    @Test
    public void imageJobsAnswerCodeZeroForBadPictures() throws Exception {
        // A missing picture is refused before any detection runs.
        assertEquals("缺少 imageBase64", ask(module::detectFaces).getString("msg"));
        // A faceId alone is not enough to register.
        assertEquals("缺少 imageBase64", ask(module::registerFace, "faceId", "u1").getString("msg"));
        // Text that is not Base64 fails at decoding.
        assertEquals("图片解码失败", ask(module::searchFace, "imageBase64", "@@not base64@@").getString("msg"));
        JSONObject r = ask(module::extractEmbedding, "imageBase64", base64(Host.scene(200, 200)));
        // A picture with no face answers code 0 rather than a thrown error.
        assertEquals(0, r.getIntValue("code"));
        assertEquals("未检测到人脸", r.getString("msg"));
        // registerFace gives the same no-face answer when the picture has no face.
        assertEquals("未检测到人脸", ask(module::registerFace, "imageBase64", base64(Host.scene(200, 200))).getString("msg"));
    }

    @Test
    public void moduleWithoutContextAnswersCodeZero() throws Exception {
        // Nulling mUniSDKInstance leaves the module without a context.
        module.mUniSDKInstance = null;
        assertEquals("context 为空", ask(module::init).getString("msg"));
        // listFaces words its no-context refusal differently from init.
        assertEquals("context 为空，无法初始化", ask(module::listFaces).getString("msg"));
    }
}
