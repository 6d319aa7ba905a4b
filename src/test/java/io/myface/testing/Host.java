package io.myface.testing;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.myface.core.MyFaceEngine;
import io.myface.core.sync.MyFaceSyncManager;
import io.myface.uniplugin.MyFaceModule;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * The uni-app host's part, for the example and the tests: sets up ML Kit as an app's merged
 * manifest would, calls module methods off the main thread as {@code uiThread = false} asks, gives
 * the camera a LifecycleOwner context, and draws plain faces on a plain background.
 */
public final class Host {

    private Host() {
    }

    /** In an app ML Kit's provider does this; Robolectric reads no merged manifest. Once per process. */
    public static synchronized void initMlKit(Context app) {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            MlKitContext.initialize(app, List.of(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        }
    }

    /** A module on a page over the given context, as the host makes it, with ML Kit set up. */
    public static MyFaceModule module(Context context) {
        initMlKit(context.getApplicationContext());
        MyFaceModule module = new MyFaceModule();
        module.mUniSDKInstance = new UniSDKInstance(context);
        return module;
    }

    /** Releases the engine and forgets the singletons, which would keep a finished test's context. */
    public static void reset() {
        MyFaceEngine.getInstance().release();
        ReflectionHelpers.setStaticField(MyFaceEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(MyFaceSyncManager.class, "instance", null);
    }

    /** Calls a module method on a worker thread and waits for its callback's answer. */
    public static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, JSONObject args) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        new Thread(() -> method.accept(args, answer::complete)).start();
        return (JSONObject) answer.get(60, TimeUnit.SECONDS);
    }

    /** Runs work off the main thread, where the detector's Tasks.await may block, and waits for it. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }).get(60, TimeUnit.SECONDS);
    }

    public static JSONObject args(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** A context that is a started LifecycleOwner, as an activity of the page is. */
    public static final class LifecycleContext extends ContextWrapper implements LifecycleOwner {
        private final LifecycleRegistry registry = new LifecycleRegistry(this);

        public LifecycleContext(Context base) {
            super(base);
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /* ---------------- pictures ---------------- */

    public static final int BACKGROUND = Color.rgb(190, 205, 225);

    /**
     * Person 0..2: face width and height, eye spacing, eye height, eye size and mouth width (shares
     * of the face size), then skin, hair and beard colours (0: none).
     */
    private static final float[][] PEOPLE = {
            {0.70f, 1.00f, 0.22f, 0.38f, 0.07f, 0.50f},
            {1.00f, 0.95f, 0.14f, 0.50f, 0.05f, 0.20f},
            {0.80f, 1.00f, 0.20f, 0.40f, 0.06f, 0.40f},
    };
    private static final int LIGHT = Color.rgb(250, 225, 200);
    private static final int DARK = Color.rgb(110, 70, 50);
    private static final int BLACK = Color.rgb(25, 20, 20);
    private static final int[][] COLOURS = {{LIGHT, BLACK, 0}, {DARK, 0, 0}, {LIGHT, 0, BLACK}};

    /** An empty scene. */
    public static Bitmap scene(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(BACKGROUND);
        return b;
    }

    /** Draws person p into the picture, its face centred at (cx, cy), size pixels high. */
    public static Bitmap draw(Bitmap b, int p, float cx, float cy, float size) {
        float[] f = PEOPLE[p];
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        float fw = size * f[0] / 2f;
        float fh = size * f[1] / 2f;
        int[] c = COLOURS[p];
        if (c[1] != 0) oval(px, w, cx, cy - fh * 0.45f, fw * 1.1f, fh * 0.7f, c[1]);
        oval(px, w, cx, cy, fw, fh, c[0]);
        if (c[2] != 0) oval(px, w, cx, cy + fh * 0.55f, fw * 0.8f, fh * 0.45f, c[2]);
        float eyeY = cy - fh + 2 * fh * f[3];
        float eye = size * f[4];
        oval(px, w, cx - size * f[2], eyeY, eye, eye, Color.rgb(30, 30, 40));
        oval(px, w, cx + size * f[2], eyeY, eye, eye, Color.rgb(30, 30, 40));
        oval(px, w, cx, cy + fh * 0.5f, size * f[5] / 2f, size * 0.03f, Color.rgb(150, 40, 50));
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    /** Fills the ellipse around (cx, cy) with radii rx, ry, clipped to the picture. */
    private static void oval(int[] px, int w, float cx, float cy, float rx, float ry, int colour) {
        int h = px.length / w;
        for (int y = Math.max(0, (int) (cy - ry)); y <= Math.min(h - 1, (int) (cy + ry)); y++) {
            for (int x = Math.max(0, (int) (cx - rx)); x <= Math.min(w - 1, (int) (cx + rx)); x++) {
                float dx = (x - cx) / rx;
                float dy = (y - cy) / ry;
                if (dx * dx + dy * dy <= 1f) px[y * w + x] = colour;
            }
        }
    }

    /** One person alone in a 480x480 picture. */
    public static Bitmap person(int p) {
        return draw(scene(480, 480), p, 240, 250, 260);
    }

    public static String base64(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
