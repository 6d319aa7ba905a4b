/*
 * Works across two threads. Setters and camera start and stop run on the main thread and write the
 * volatile tuning fields; analyze and recognize run on one analysis executor and read them.
 * startCamera finds a LifecycleOwner and waits for the camera provider on the main executor, then
 * bindCamera attaches the preview and the analyzer; releaseCamera undoes that and reports stopped.
 * Every result from the analysis thread returns through mainHandler, where the component is told,
 * the overlay redrawn and speech started, so TTS state and lastHintState are touched only on the
 * main thread. The child views stack in the order they are added: preview, then GIF, then overlay.
 */
package io.myface.uniplugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import io.myface.core.MyFaceEngine;
import io.myface.core.model.FaceBox;
import io.myface.core.model.FaceRecord;
import io.myface.core.model.MatchResult;
import io.myface.core.util.FaceImageStore;
import io.myface.core.util.FaceJsonUtil;
import io.myface.core.util.FacePoseUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相机组件的宿主 View：预览 + 叠加层（人脸框 / 引导框 / GIF 动画），以及逐帧识别。
 * <p>
 * CameraX 绑定预览与帧分析；分析线程上每 analyzeIntervalMs 至多取一帧：检测 → 取最大脸 →
 * 完整 / 正脸过滤 → 提特征 → 检索。命中经 {@link MyFaceCameraComponent#dispatchSearchResult} 派发，
 * 其余情况经 {@link MyFaceCameraComponent#dispatchState} 派发状态码 state 与提示 msg。
 * <p>
 * 判定：相似度 ≥ strong 即命中；介于 weak 与 strong 之间时，需与第二名相差 ≥ minGap 才算命中。
 */
public class MyFaceCameraHostView extends FrameLayout {

    private static final String TAG = "MyFaceCameraHostView";

    private final MyFaceCameraComponent component;
    /**
     * This is the route by which the analysis thread hands overlay updates, state events, match
     * results and speech to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PreviewView previewView;
    private final ImageView gifView;
    private final OverlayView overlay;

    // 识别参数：主线程写，分析线程读
    private volatile float strongThreshold = 0.6f;
    /**
     * While weak equals strong, as it does by default and after setThreshold, a score at or above
     * weak is already at or above strong, so the gap rule adds nothing.
     */
    private volatile float weakThreshold = 0.6f;
    /**
     * Example with strong 0.8, weak 0.6 and gap 0.05: best 0.7 with runner-up 0.6 is a match,
     * because the gap is 0.1; best 0.7 with runner-up 0.68 is not, because the gap is only 0.02.
     */
    private volatile float minGap = 0.05f;
    /**
     * At 0 every delivered frame is analysed, because the gap between frames is never less than 0.
     */
    private volatile long analyzeIntervalMs = 300L;
    /**
     * After a dispatched match, later matches within this many milliseconds are dropped.
     */
    private volatile long successCooldownMs = 2000L;
    private volatile boolean stopOnSuccess = false;
    private volatile boolean requireFrontal = true;
    private volatile boolean requireCompleteFace = true;
    private volatile float maxYawDeg = FacePoseUtil.DEFAULT_MAX_YAW;
    private volatile float maxPitchDeg = FacePoseUtil.DEFAULT_MAX_PITCH;
    private volatile float maxRollDeg = FacePoseUtil.DEFAULT_MAX_ROLL;

    // 预览外观
    private String overlayGifPath;

    // 语音（主线程）
    private boolean ttsEnabled = true;
    private int ttsVolume = 100;
    private TextToSpeech tts;
    /**
     * Holds the last text whose speak call failed; the init listener speaks it once the engine
     * reports success. A newer failure overwrites it, so only one text waits.
     */
    private String pendingSpeech;
    /**
     * The state whose hint was last spoken; a hint is spoken again only after the state changes or
     * a match resets this to null.
     */
    private String lastHintState;

    // 相机
    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;
    private ExecutorService analysisExecutor;
    /**
     * Gate checked at the top of analyze; clearing it makes frames that arrive afterwards return
     * before any work is done.
     */
    private volatile boolean analyzing = false;
    /** 仅分析线程读写。 */
    private long lastAnalyzeAt = -1L;
    /**
     * elapsedRealtime in milliseconds before which new matches are not dispatched; 0 means no
     * cooldown is active yet.
     */
    private long cooldownUntil = 0L;

    public MyFaceCameraHostView(Context context, MyFaceCameraComponent component) {
        super(context);
        this.component = component;
        previewView = new PreviewView(context);
        gifView = new ImageView(context);
        overlay = new OverlayView(context);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(gifView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 圆形预览：居中、直径为短边的圆；仅在 previewShape=circle 时裁剪
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Example: in a 400 by 300 view, d is 300, l is 50 and t is 0, so the oval spans
                // 50,0 to 350,300.
                int d = Math.min(view.getWidth(), view.getHeight());
                int l = (view.getWidth() - d) / 2;
                int t = (view.getHeight() - d) / 2;
                outline.setOval(l, t, l + d, t + d);
            }
        });
    }

    /* ================= 配置 ================= */

    /** 单一阈值：strong 与 weak 同值。 */
    public void setThreshold(float threshold) {
        // Sets strong and weak to the same value, which switches off the runner-up gap rule.
        strongThreshold = threshold;
        weakThreshold = threshold;
    }

    /** null 表示保持原值。 */
    public void setThresholds(Float strong, Float weak, Float gap) {
        if (strong != null) strongThreshold = strong;
        if (weak != null) weakThreshold = weak;
        if (gap != null) minGap = gap;
    }

    public void setAnalyzeIntervalMs(long ms) {
        // Negative values are clamped to 0, which means every frame is analysed.
        analyzeIntervalMs = Math.max(0L, ms);
    }

    public void setShowFaceBox(boolean show) {
        overlay.showFaceBox = show;
        overlay.invalidate();
    }

    public void setStopOnSuccess(boolean stop) {
        stopOnSuccess = stop;
    }

    /** "circle" 裁成居中圆形，其余为矩形。 */
    public void setPreviewShape(String shape) {
        // invalidateOutline makes the provider recompute the oval for the current size; clipping
        // is on only when the shape is circle.
        setClipToOutline("circle".equalsIgnoreCase(shape));
        invalidateOutline();
    }

    /** 叠加样式："none" 无、"frame" 居中引导框、"gif" 播放 overlayGifPath 的 GIF 动画。 */
    public void setOverlayStyle(String style) {
        // Trimmed and lower-cased, so " GIF " selects the GIF style; null becomes "none". Both
        // this setter and the path setter call loadGif, so the GIF loads whichever of the two is
        // set last.
        overlay.style = style != null ? style.trim().toLowerCase() : "none";
        overlay.invalidate();
        loadGif();
    }

    public void setOverlayGifPath(String path) {
        overlayGifPath = path;
        loadGif();
    }

    public void setTtsEnabled(boolean enabled) {
        ttsEnabled = enabled;
    }

    /** 音量 0–100，对应 TTS 引擎的 0–1；null 保持原值。 */
    public void setTtsVolume(Integer volume) {
        // Clamped into the range 0 to 100, so 150 becomes 100 and -5 becomes 0; say divides the
        // value by 100 for the engine.
        if (volume != null) ttsVolume = Math.max(0, Math.min(100, volume));
    }

    public void setRequireFrontal(boolean require) {
        requireFrontal = require;
    }

    public void setRequireCompleteFace(boolean require) {
        requireCompleteFace = require;
    }

    /** null 表示保持原值。 */
    public void setFrontalAngles(Float yaw, Float pitch, Float roll) {
        if (yaw != null) maxYawDeg = yaw;
        if (pitch != null) maxPitchDeg = pitch;
        if (roll != null) maxRollDeg = roll;
    }

    public void setSuccessCooldownMs(long ms) {
        successCooldownMs = Math.max(0L, ms);
    }

    /* ================= 语音 ================= */

    /** 语音开启时播报；引擎尚未就绪时留到初始化成功后再播。 */
    public void speak(String text) {
        // Does nothing when speech is off, or when the text is null or empty.
        if (!ttsEnabled || TextUtils.isEmpty(text)) return;
        if (tts == null) {
            // The engine is created on first use. A speak call made before initialisation finishes
            // is not a success, so say stores its text, and this listener replays it on success.
            tts = new TextToSpeech(getContext(), status -> {
                if (status == TextToSpeech.SUCCESS && pendingSpeech != null && tts != null) {
                    String t = pendingSpeech;
                    pendingSpeech = null;
                    say(t);
                }
            });
        }
        say(text);
    }

    private void say(String text) {
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ttsVolume / 100f);
        // QUEUE_FLUSH drops whatever is still queued, so a new hint cuts off the previous one.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "myface") != TextToSpeech.SUCCESS) {
            pendingSpeech = text;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Shutting down on detach frees the engine; the next speak call creates a fresh one.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    /* ================= 相机 ================= */

    public void startCamera() {
        // Without a LifecycleOwner the camera cannot be bound, so only an error state is sent.
        LifecycleOwner owner = component.resolveCameraLifecycleOwner();
        if (owner == null) {
            dispatchState(detail("error", "未找到 LifecycleOwner，无法启动相机"));
            return;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getContext());
        // The listener runs on the main executor, so bindCamera runs on the main thread; a failed
        // provider future or a failed bind is reported as an error state.
        future.addListener(() -> {
            try {
                bindCamera(future.get(), owner);
            } catch (Exception e) {
                Log.e(TAG, "start camera failed", e);
                dispatchState(detail("error", "相机启动失败: " + e.getMessage()));
            }
        }, getContext().getMainExecutor());
    }

    private void bindCamera(ProcessCameraProvider provider, LifecycleOwner owner) {
        // Unbinding first lets startCamera be called again without binding the use cases twice.
        provider.unbindAll();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // KEEP_ONLY_LATEST replaces frames that wait while one is being analysed, so analysis
        // never falls behind the camera.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        // The executor survives rebinding and is created again only after releaseCamera has shut
        // it down.
        if (analysisExecutor == null) analysisExecutor = Executors.newSingleThreadExecutor();
        analysis.setAnalyzer(analysisExecutor, this::analyze);
        cameraProvider = provider;
        imageAnalysis = analysis;
        // Resetting to -1 lets the first frame after a (re)start pass the interval gate at once.
        lastAnalyzeAt = -1L;
        // Set before binding so that the first frames delivered already pass the gate.
        analyzing = true;
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis);
        dispatchState(detail("started", "相机已启动"));
    }

    /** 解绑全部用例并停止分析。 */
    public void releaseCamera() {
        // Cleared first, so frames that reach analyze after this point return at once.
        analyzing = false;
        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
            imageAnalysis = null;
        }
        if (analysisExecutor != null) {
            // shutdown lets a frame already being analysed finish, but takes no new work.
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
        // The stopped state is sent only when a provider was bound, so a second release call sends
        // nothing.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
            dispatchState(detail("stopped", "相机已停止"));
        }
    }

    /** 沿 ContextWrapper 链查找 LifecycleOwner；没有返回 null。 */
    static LifecycleOwner findLifecycleOwnerInContext(Context context) {
        // Walks the chain of base contexts and returns the first LifecycleOwner; a context that is
        // not a ContextWrapper ends the search.
        Context c = context;
        while (c != null) {
            if (c instanceof LifecycleOwner) return (LifecycleOwner) c;
            if (!(c instanceof ContextWrapper)) return null;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /* ================= 逐帧识别（分析线程） ================= */

    private void analyze(ImageProxy image) {
        try {
            long now = SystemClock.elapsedRealtime();
            // Example with a 300 ms interval and the last analysis at 1000: a frame at 1200 is
            // skipped and a frame at 1300 is analysed. A value of -1 always passes.
            if (!analyzing || (lastAnalyzeAt >= 0 && now - lastAnalyzeAt < analyzeIntervalMs)) return;
            lastAnalyzeAt = now;
            Bitmap frame = upright(image);
            try {
                recognize(frame, now);
            } finally {
                // The bitmap is recycled as soon as recognition returns, so nothing posted from
                // recognize may use it; only the face box and the frame size travel on.
                frame.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "analyze failed", t);
            postState(detail("error", "识别异常: " + t.getMessage()));
        } finally {
            image.close();
        }
    }

    private void recognize(Bitmap frame, long now) {
        MyFaceEngine engine = MyFaceEngine.getInstance();
        // The engine is set up lazily on the analysis thread if nothing has initialised it yet.
        if (!engine.isInitialized()) engine.init(getContext());
        FaceBox face = MyFaceEngine.largest(engine.detect(frame));
        // The box is posted even when it is null, which clears the last box. The width and height
        // are copied first because the bitmap is recycled afterwards.
        if (overlay.showFaceBox) {
            int fw = frame.getWidth();
            int fh = frame.getHeight();
            mainHandler.post(() -> overlay.setFace(face, fw, fh));
        }
        if (face == null) {
            postState(detail("no_face", "未检测到人脸"));
            return;
        }
        // Completeness is checked before pose, so a partly visible face reports face_incomplete
        // even if it is also turned away.
        if (requireCompleteFace && !FacePoseUtil.isComplete(face)) {
            postState(detail("face_incomplete", "请将人脸完整置于画面中"));
            return;
        }
        if (requireFrontal && !FacePoseUtil.isFrontal(face, maxYawDeg, maxPitchDeg, maxRollDeg)) {
            postState(detail("not_frontal", "请正对摄像头"));
            return;
        }
        // Read once, so the search and the reported threshold use the same value even if the main
        // thread changes it in between.
        float strong = strongThreshold;
        MatchResult m = engine.search(engine.extract(frame, face), strong);
        // An empty faceId is never a match, whatever the score. Otherwise the best score must
        // reach strong, or reach weak while leading the runner-up by at least minGap.
        boolean matched = !TextUtils.isEmpty(m.faceId) && (m.similarity >= strong
                || (m.similarity >= weakThreshold && m.similarity - m.secondSimilarity >= minGap));
        if (!matched) {
            Map<String, Object> d = detail("not_recognized", "未识别到已录入人员");
            d.put("similarity", m.similarity);
            postState(d);
            return;
        }
        // 冷却期内的新结果不派发
        if (now < cooldownUntil) return;
        // Example: a match at 5000 with the default 2000 ms cooldown suppresses further matches
        // until 7000. Non-matching states are still posted during the cooldown, because they
        // return earlier.
        cooldownUntil = now + successCooldownMs;

        // The record may be missing, in which case toAvatarSrc receives a null path.
        FaceRecord rec = engine.getFace(m.faceId);
        Map<String, Object> d = new HashMap<>();
        d.put("matched", true);
        d.put("faceId", m.faceId);
        d.put("name", m.name);
        d.put("similarity", m.similarity);
        d.put("secondSimilarity", m.secondSimilarity);
        d.put("threshold", strong);
        d.put("avatarSrc", FaceImageStore.toAvatarSrc(rec != null ? rec.imagePath : null));
        d.put("face", FaceJsonUtil.boxToJson(face));
        // stopOnSuccess is read once. analyzing is cleared here on the analysis thread, so later
        // frames skip at once, before the main thread gets to releaseCamera.
        boolean stop = stopOnSuccess;
        if (stop) analyzing = false;
        mainHandler.post(() -> {
            component.dispatchSearchResult(d);
            // Forgetting the last hint makes the next hint speak even when it is the same as the
            // one before the match.
            lastHintState = null;
            speak(m.name);
            if (stop) releaseCamera();
        });
    }

    /** 帧按 rotationDegrees 顺时针转正。 */
    private static Bitmap upright(ImageProxy image) {
        // The frame is rotated clockwise by rotationDegrees, so at 90 degrees a 640 by 480 frame
        // becomes 480 by 640. The source is recycled only when a new bitmap was actually produced.
        Bitmap src = image.toBitmap();
        int rotation = image.getImageInfo().getRotationDegrees();
        if (rotation == 0) return src;
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (out != src) src.recycle();
        return out;
    }

    /**
     * Returns a mutable HashMap, so recognize can add similarity to it before posting.
     */
    private static Map<String, Object> detail(String state, String msg) {
        Map<String, Object> d = new HashMap<>();
        d.put("state", state);
        d.put("msg", msg);
        return d;
    }

    private void dispatchState(Map<String, Object> detail) {
        component.dispatchState(detail);
    }

    /** 分析线程 → 主线程派发；提示（无人脸除外）状态变化时播报一次。 */
    private void postState(Map<String, Object> detail) {
        mainHandler.post(() -> {
            dispatchState(detail);
            String state = (String) detail.get("state");
            if (!"no_face".equals(state) && !state.equals(lastHintState)) {
                lastHintState = state;
                speak((String) detail.get("msg"));
            }
        });
    }

    /* ================= 叠加层 ================= */

    private void loadGif() {
        // Cleared first, so switching away from the gif style or clearing the path removes the old
        // animation.
        gifView.setImageDrawable(null);
        if (!"gif".equals(overlay.style) || TextUtils.isEmpty(overlayGifPath)) return;
        // A file scheme is stripped so that a file URI or a plain path both work; decoding runs on
        // the calling thread.
        String path = FaceImageStore.stripFileScheme(overlayGifPath.trim());
        try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
            gifView.setImageDrawable(d);
            if (d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).start();
        } catch (Exception e) {
            Log.w(TAG, "gif overlay failed: " + path, e);
            dispatchState(detail("overlay_error", "GIF 加载失败: " + path));
        }
    }

    /**
     * Draws the guide frame and the mirrored face box; its fields are written only on the main
     * thread, by the setters and by the setFace calls posted through mainHandler.
     */
    private static final class OverlayView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean showFaceBox = false;
        private String style = "none";
        private FaceBox face;
        private int frameW;
        private int frameH;

        OverlayView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
        }

        void setFace(FaceBox face, int frameW, int frameH) {
            this.face = face;
            this.frameW = frameW;
            this.frameH = frameH;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if ("frame".equals(style)) {
                // 居中引导框：短边的 70%
                float half = Math.min(w, h) * 0.35f;
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(w / 2f - half, h / 2f - half, w / 2f + half, h / 2f + half,
                        24f, 24f, paint);
            }
            if (showFaceBox && face != null && frameW > 0 && frameH > 0) {
                // 与预览一样居中铺满（FILL_CENTER），前置摄像头预览为镜像
                float scale = Math.max(w / (float) frameW, h / (float) frameH);
                float dx = (w - frameW * scale) / 2f;
                float dy = (h - frameH * scale) / 2f;
                paint.setColor(Color.GREEN);
                canvas.drawRect(w - (dx + face.right * scale), dy + face.top * scale,
                        w - (dx + face.left * scale), dy + face.bottom * scale, paint);
            }
        }
    }
}
