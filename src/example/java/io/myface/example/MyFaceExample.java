/*
 * Drives the plug-in end to end with no real host. It loads the plug-in list from package.json,
 * builds the module and a page around a lifecycle-aware context, and calls each module method
 * through call(). It then feeds drawn frames to the camera component, serves a people file to
 * downloadFacesFromServer, and finally deletes, clears and releases. The fields plugins, page and
 * module are set in that order at the start of run() and are shared by pluginClass, call and
 * camera, so those helpers work only after that setup. Each answer is printed as JSON, with any
 * embedding cut short.
 */
package io.myface.example;

import static io.myface.testing.Host.args;
import static io.myface.testing.Host.base64;
import static io.myface.testing.Host.person;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.myface.testing.Host;
import io.myface.uniplugin.MyFaceCameraComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import personserver.PersonServer;

/**
 * The README's example. It plays the uni-app host and a page: reads the plug-in's registration
 * (package.json), creates the module and the camera component from the classes named there on a
 * page with an Android context, calls their methods by name as a page does (off the main thread
 * where {@code uiThread = false}), and prints every answer and event. Its pictures are drawn: plain
 * faces on a plain background.
 * <p>
 * No model ships, so the local embedder runs; it scores any two drawn faces at about 0.9, so the
 * example asks for a similarity of 0.95 where the plug-in's default is 0.6.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFaceExample {

    private static final double THRESHOLD = 0.95;

    /**
     * Entries of _dp_nativeplugin.android.plugins, which pluginClass searches by their type key.
     */
    private JSONArray plugins;
    private UniSDKInstance page;
    private Object module;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.initMlKit(app);
        // The file is read relative to the working directory; if any key on this path is absent,
        // getJSONObject yields null and the next call fails the run.
        plugins = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        page = new UniSDKInstance(new Host.LifecycleContext(app));
        // Every event fired through this page, by the module or by the camera component, is
        // printed by this listener.
        page.setEventListener((type, params) -> System.out.println("  event " + type + " " + JSON.toJSONString(params)));
        // The module needs a public no-argument constructor; it is then handed this same page,
        // which the camera component also receives later.
        module = Class.forName(pluginClass("module")).getDeclaredConstructor().newInstance();
        ((UniModule) module).mUniSDKInstance = page;

        System.out.println("== module ==");
        call("init", args());
        call("registerFace", args("faceId", "u-1001", "name", "张三", "imageBase64", base64(person(0))));
        call("registerFace", args("faceId", "u-1002", "name", "李四", "imageBase64", base64(person(1))));
        call("listFaces", args());
        // One scene with persons 0 and 1 drawn into it, to show detection of several faces in a
        // single picture.
        call("detectFaces", args("imageBase64", base64(Host.draw(Host.draw(Host.scene(640, 400), 0, 160, 200, 220), 1, 480, 200, 220))));
        call("extractEmbedding", args("imageBase64", base64(person(0))));
        // Person 0 again, drawn into a different 640 by 480 scene; it is the second picture of an
        // already registered person for both compareFaces and searchFace.
        String zhangSanAgain = base64(Host.draw(Host.scene(640, 480), 0, 300, 220, 200));
        call("compareFaces", args("imageBase641", base64(person(0)), "imageBase642", zhangSanAgain, "threshold", THRESHOLD));
        call("searchFace", args("imageBase64", zhangSanAgain, "threshold", THRESHOLD));
        // Person 2 was never registered, so this search shows the answer for an unknown face.
        call("searchFace", args("imageBase64", base64(person(2)), "threshold", THRESHOLD));
        // No imageBase64 at all, so this prints the module's answer for a missing argument.
        call("detectFaces", args());

        System.out.println("== camera ==");
        camera();

        System.out.println("== person server ==");
        File people = new File(app.getCacheDir(), "people.json");
        // Persons 2, 1 and 0 under new ids, each with a data-URL faceBase, written under
        // devices.DEV-001 as the server's data file.
        JSONArray device = new JSONArray(List.of(someone("2001", "王五", 2), someone("2002", "赵六", 1), someone("2003", "钱七", 0)));
        Files.write(people.toPath(), args("devices", args("DEV-001", device)).toJSONString().getBytes(StandardCharsets.UTF_8));
        // try-with-resources stops the server before the next listFaces, so that listing shows
        // only what the download stored.
        try (PersonServer server = PersonServer.start(people)) {
            call("downloadFacesFromServer", args("deviceCode", "DEV-001", "url", server.url()));
            // DEV-404 is absent from the file, which shows the answer for an unknown device code.
            call("downloadFacesFromServer", args("deviceCode", "DEV-404", "url", server.url()));
        }
        call("listFaces", args());
        JSONObject noName = someone("3003", "", 2);
        JSONObject remote = args("id", "3004", "fullName", "周九", "faceBase", "https://example.invalid/3004.jpg");
        // The list mixes usable data URLs, an entry with an empty name and an entry whose faceBase
        // is a remote address, so the answer shows how each kind is handled.
        call("importPersonFaces", args("list", new JSONArray(List.of(someone("3001", "孙八", 0), someone("3002", "吴十", 1), noName, remote))));

        call("deleteFace", args("faceId", "u-1001"));
        call("clearFaces", args());
        call("release", args());
    }

    /**
     * Returns the class of the first plugin whose type equals the argument, and throws if none
     * does; plugins must already be loaded.
     */
    private String pluginClass(String type) {
        for (int i = 0; i < plugins.size(); i++) {
            if (type.equals(plugins.getJSONObject(i).getString("type"))) return plugins.getJSONObject(i).getString("class");
        }
        throw new IllegalStateException("no " + type + " in package.json");
    }

    /**
     * Builds one person entry with the id, fullName and faceBase keys, where faceBase is a PNG
     * data URL of drawn person p.
     */
    private static JSONObject someone(String id, String name, int p) {
        return args("id", id, "fullName", name, "faceBase", "data:image/png;base64," + base64(person(p)));
    }

    /** Calls a module method by name as the page does, on the thread its annotation asks for. */
    private void call(String name, JSONObject options) throws Exception {
        // Only a public method taking (JSONObject, UniJSCallback) is found; any other signature
        // throws NoSuchMethodException.
        Method m = module.getClass().getMethod(name, JSONObject.class, UniJSCallback.class);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        Runnable invoke = () -> {
            try {
                // The callback's data completes the future; later callbacks for the same call
                // change nothing, because a future completes only once.
                m.invoke(module, options, (UniJSCallback) answer::complete);
            } catch (ReflectiveOperationException e) {
                answer.completeExceptionally(e);
            }
        };
        // uiThread true runs the method right here on the calling thread; false gives it a fresh
        // thread. A method without the annotation throws a NullPointerException here.
        if (m.getAnnotation(UniJSMethod.class).uiThread()) invoke.run();
        else new Thread(invoke).start();
        // Waits at most 60 seconds and throws TimeoutException if no callback comes; the answer
        // must be a JSONObject.
        JSONObject r = (JSONObject) answer.get(60, TimeUnit.SECONDS);
        JSONArray emb = r.getJSONArray("embedding");
        // Prints only the first four values followed by an ellipsis; subList throws if fewer than
        // four values are present.
        if (emb != null) r.put("embedding", emb.subList(0, 4) + "…");
        System.out.println(name + " " + r.toJSONString());
    }

    private void camera() throws Exception {
        // Built from the class registered as component, with the shared page and null for both the
        // parent container and the component data.
        MyFaceCameraComponent camera = (MyFaceCameraComponent) Class.forName(pluginClass("component"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(page, null, null);
        // before the view exists: kept and applied when the view is made
        camera.setConfig(args("threshold", THRESHOLD, "analyzeIntervalMs", 0, "ttsVolume", 80,
                "showFaceBox", true, "overlayStyle", "frame"));
        camera.createView();
        camera.start();
        // Runs everything queued on the main looper so far, so that work start posted there is
        // done before any frame arrives.
        idle();
        // An empty scene, then person 2, who is not registered, then person 0, who is.
        feed("an empty scene", Host.scene(640, 480));
        feed("a stranger", Host.draw(Host.scene(640, 480), 2, 320, 240, 240));
        feed("张三", Host.draw(Host.scene(640, 480), 0, 320, 240, 240));
        camera.speak("欢迎光临");
        // Prints every text the shadowed TextToSpeech engine was asked to speak.
        System.out.println("spoken " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        camera.stop();
        camera.onActivityDestroy();
    }

    /**
     * Prints the label and hands the frame to ProcessCameraProvider.deliverFrame with 0 as its
     * second argument. It then drains the main looper so that results posted there get dispatched.
     */
    private static void feed(String what, Bitmap frame) throws InterruptedException {
        System.out.println("camera frame: " + what);
        ProcessCameraProvider.deliverFrame(frame, 0);
        idle();
    }

    /**
     * Runs every task currently queued on Robolectric's main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
