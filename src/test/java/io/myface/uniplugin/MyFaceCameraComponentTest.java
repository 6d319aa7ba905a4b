/*
 * Drives MyFaceCameraComponent the way a page does and checks the events it raises. setUp wraps
 * the application in Host.LifecycleContext so the camera gets a resumed LifecycleOwner, records
 * every event type and detail from the UniSDKInstance listener, and registers u1 as person 0.
 * start applies config, creates the view, starts the camera and drains the main looper. frame
 * feeds one picture through ProcessCameraProvider.deliverFrame and drains again, so events posted
 * to the main thread arrive before they are read. Cooldown and analyse-interval rules are moved on
 * with idleFor on the main looper's clock.
 */
package io.myface.uniplugin;

import static io.myface.testing.Host.args;
import static io.myface.testing.Host.base64;
import static io.myface.testing.Host.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.myface.core.model.FaceBox;
import io.myface.core.util.FacePoseUtil;
import io.myface.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The camera component as a page uses it: config, start, frames from the stand-in camera, events, voice, stop. */
@RunWith(RobolectricTestRunner.class)
public class MyFaceCameraComponentTest {

    /**
     * Kept in step with details: events[i] is the type of the event whose detail is details[i].
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> details = new ArrayList<>();
    private MyFaceModule module;
    private MyFaceCameraComponent component;

    @Before
    public void setUp() throws Exception {
        // The LifecycleContext wrapper is what lets start bind the camera; the last test shows a
        // plain context gives an error instead.
        module = Host.module(new Host.LifecycleContext(RuntimeEnvironment.getApplication()));
        UniSDKInstance instance = module.mUniSDKInstance;
        // Each event's detail is its params' "detail" object, stored alongside its type.
        instance.setEventListener((type, params) -> {
            events.add(type);
            details.add((JSONObject) params.get("detail"));
        });
        // Registered through the module before the component exists, so the gallery already holds
        // u1 when frames arrive.
        register("u1", "张三", 0);
        // Built with nulls for its two other arguments.
        component = new MyFaceCameraComponent(instance, null, null);
    }

    @After
    public void tearDown() {
        // Stops the camera before Host.reset releases the engine.
        component.stop();
        Host.reset();
    }

    private void register(String faceId, String name, int p) throws Exception {
        Host.call(module::registerFace, args("faceId", faceId, "name", name, "imageBase64", base64(person(p))));
    }

    /** Makes the view, applies config and starts the camera, as the page does. */
    private void start(Object... config) {
        // Config is set before createView, which is when the component applies it.
        component.setConfig(args(config));
        component.createView();
        component.start();
        // Without draining the looper, the "started" state would not have reached the listener
        // yet.
        idle();
    }

    private static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame from the camera; returns the last event detail that it caused. */
    private JSONObject frame(Bitmap picture) throws Exception {
        // Cleared first so the returned detail and the events list belong to this frame only.
        events.clear();
        details.clear();
        ProcessCameraProvider.deliverFrame(picture, 0);
        idle();
        // A null return means the frame raised no event at all, as when it was skipped.
        return details.isEmpty() ? null : details.get(details.size() - 1);
    }

    private static Bitmap inScene(int p, float cx) {
        // A 640×480 scene with the face 240 high at height 240. For person 0 the face half-width
        // is 240 × 0.70 / 2 = 84, so cx 60 puts its left edge at −24, outside the picture.
        return Host.draw(Host.scene(640, 480), p, cx, 240, 240);
    }

    @Test
    public void startRecognisesARegisteredFace() throws Exception {
        // An interval of 0 lets every frame be analysed.
        start("analyzeIntervalMs", 0);
        assertEquals("onState", events.get(0));
        assertEquals("started", details.get(0).getString("state"));
        JSONObject d = frame(inScene(0, 320));
        // One match raises three events in this order.
        assertEquals(List.of("onResult", "result", "myFaceOnResult"), events);
        assertEquals("u1", d.getString("faceId"));
        assertEquals("张三", d.getString("name"));
        // Person 0 matched against its own registered drawing scores above 0.99.
        assertTrue(d.getDoubleValue("similarity") > 0.99);
        assertTrue(d.getString("avatarSrc").startsWith("file://"));
        assertTrue(d.getJSONObject("face").getIntValue("width") > 0);
    }

    @Test
    public void framesWithoutAUsableKnownFaceGiveStates() throws Exception {
        // set before the view exists, applied when it is made: at the default 0.6 the stranger matches
        start("threshold", 0.95, "analyzeIntervalMs", 0);
        // An empty scene gives the no_face state.
        assertEquals("no_face", frame(Host.scene(640, 480)).getString("state"));
        // States come as a trio of events, just as results do.
        assertEquals(List.of("onState", "state", "myFaceOnState"), events);
        // The face cut off at the left edge (see inScene) gives face_incomplete, not a match.
        assertEquals("face_incomplete", frame(inScene(0, 60)).getString("state"));
        JSONObject d = frame(inScene(2, 320));
        assertEquals("not_recognized", d.getString("state"));
        // Person 2 against u1 stays below 0.95.
        assertTrue(d.getDoubleValue("similarity") < 0.95);
        // property threshold, then setThresholdMethod
        component.setThreshold(0.6f);
        // At 0.6 the same stranger is taken as u1, which shows the property setter changes the
        // running threshold.
        assertEquals("u1", frame(inScene(2, 320)).getString("faceId"));
        component.setThresholdMethod(args("threshold", 0.95));
        // The method form sets the threshold back to 0.95, and the stranger is refused again.
        assertEquals("not_recognized", frame(inScene(2, 320)).getString("state"));
    }

    @Test
    public void frontalRuleLimitsEachHeadAngle() {
        // FaceBox takes left, top, right, bottom and score, and optionally three angles. Without
        // angles a box counts as frontal.
        assertTrue(FacePoseUtil.isFrontal(new FaceBox(0, 0, 10, 10, 1f)));
        // Under the default limits, −18 on the first angle, 18 on the second and 22 on the third
        // all pass.
        assertTrue(FacePoseUtil.isFrontal(new FaceBox(0, 0, 10, 10, 1f, -18f, 18f, 22f)));
        // −18.5 on the second angle is past its default limit.
        assertFalse(FacePoseUtil.isFrontal(new FaceBox(0, 0, 10, 10, 1f, 0f, -18.5f, 0f)));
        // With limits 30, 30 and 5 passed in, 10 on the third angle fails.
        assertFalse(FacePoseUtil.isFrontal(new FaceBox(0, 0, 10, 10, 1f, 0f, 0f, 10f), 30f, 30f, 5f));
        assertFalse(FacePoseUtil.isFrontal(null));
    }

    @Test
    public void weakMatchNeedsAGapToTheRunnerUp() throws Exception {
        register("u2", "李四", 1);
        // A score of 0.95 or more accepts outright. A score from 0.85 up to 0.95 must also beat
        // the runner-up by 0.05.
        start("strongThreshold", 0.95, "weakThreshold", 0.85, "minGap", 0.05, "analyzeIntervalMs", 0);
        // the stranger scores about 0.9 against both people: within the weak band, but no gap
        assertEquals("not_recognized", frame(inScene(2, 320)).getString("state"));
        // With u2 gone there is no runner-up, so the gap rule no longer blocks u1.
        Host.call(module::deleteFace, args("faceId", "u2"));
        JSONObject d = frame(inScene(2, 320));
        assertEquals("u1", d.getString("faceId"));
        // The detail reports the strong threshold 0.95 even though the score lies in the weak
        // band.
        assertEquals(0.95, d.getDoubleValue("threshold"), 1e-6);
    }

    @Test
    public void stopOnSuccessReleasesTheCamera() throws Exception {
        start("stopOnSuccess", true, "analyzeIntervalMs", 0);
        frame(inScene(0, 320));
        // The result trio comes first (index 2 is its last event), and then the stop.
        assertEquals("myFaceOnResult", events.get(2));
        assertEquals("stopped", details.get(details.size() - 1).getString("state"));
        // deliverFrame returns 1 while the component takes frames and 0 once the camera is
        // released.
        assertEquals(0, ProcessCameraProvider.deliverFrame(inScene(0, 320), 0));
    }

    @Test
    public void cooldownHoldsBackTheNextResult() throws Exception {
        start("successCooldownMs", 5000, "analyzeIntervalMs", 0);
        assertEquals("u1", frame(inScene(0, 320)).getString("faceId"));
        // Within the 5000 ms cooldown the next match raises no event at all.
        assertEquals(null, frame(inScene(0, 300)));
        // Moving the looper clock 5000 ms ends the cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("u1", frame(inScene(0, 300)).getString("faceId"));
    }

    @Test
    public void analyzeIntervalSkipsFramesInBetween() throws Exception {
        start("threshold", 0.95, "analyzeIntervalMs", 1000);
        assertEquals("not_recognized", frame(inScene(2, 320)).getString("state"));
        // A frame inside the 1000 ms interval is not analysed, so it raises no state either.
        assertEquals(null, frame(inScene(2, 320)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms the next frame is analysed again.
        assertEquals("not_recognized", frame(inScene(2, 320)).getString("state"));
    }

    @Test
    public void speakSaysTextAtTheSetVolume() throws Exception {
        start("ttsVolume", 40, "analyzeIntervalMs", 0);
        component.speak("请看镜头");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("请看镜头", shadowOf(tts).getLastSpokenText());
        // A ttsVolume of 40 reaches the speech engine as volume 0.4, that is 40/100.
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 1e-6);
        // a match says the name
        frame(inScene(0, 320));
        // A match speaks the matched person's name.
        assertEquals("张三", shadowOf(tts).getLastSpokenText());
        component.setTtsEnabled(false);
        component.speak("不说");
        // With voice off, speak says nothing, so the last spoken text is still the name.
        assertEquals("张三", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void stopAndActivityDestroyReleaseTheCamera() throws Exception {
        start("analyzeIntervalMs", 0);
        component.stop();
        assertEquals("stopped", details.get(details.size() - 1).getString("state"));
        assertEquals(0, ProcessCameraProvider.deliverFrame(inScene(0, 320), 0));
        // The component can be started again after stop; idle lets the rebinding finish before the
        // next frame.
        component.start();
        idle();
        assertEquals(1, ProcessCameraProvider.deliverFrame(inScene(0, 320), 0));
        // Destroying the activity releases the camera just as stop does.
        component.onActivityDestroy();
        assertEquals(0, ProcessCameraProvider.deliverFrame(inScene(0, 320), 0));
    }

    @Test
    public void startWithoutLifecycleOwnerReportsAnError() {
        // A plain application context is no LifecycleOwner, so the camera cannot be bound.
        UniSDKInstance plain = new UniSDKInstance(RuntimeEnvironment.getApplication());
        plain.setEventListener((type, params) -> details.add((JSONObject) params.get("detail")));
        component = new MyFaceCameraComponent(plain, null, null);
        start();
        // The first detail raised is an error state.
        assertEquals("error", details.get(0).getString("state"));
    }

    @Test
    public void unreadableGifOverlayIsReportedAsState() {
        // The gif path names no file.
        start("overlayStyle", "gif", "overlayGifPath", "/no/such/overlay.gif");
        assertEquals("overlay_error", details.get(0).getString("state"));
        // A failed overlay is only reported as a state; the camera still starts.
        assertEquals("started", details.get(details.size() - 1).getString("state"));
    }
}
