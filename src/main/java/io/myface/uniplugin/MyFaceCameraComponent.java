/*
 * Exposes the face camera view to uni-app pages as a component. Page properties and JS methods are
 * forwarded to the MyFaceCameraHostView it creates, and the view calls back into
 * dispatchSearchResult and dispatchState to raise page events. Configuration sent before the view
 * exists waits in pendingConfig and is applied once when initComponentHostView builds the view.
 * The camera is started by start and released by stop or by activity destruction.
 * resolveCameraLifecycleOwner supplies a lifecycle the view can bind to.
 */
package io.myface.uniplugin;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/**
 * MyFaceRecognition —— Camera 组件。
 * <p>
 * Java 层是很薄的生命周期/事件胶水；相机与检测逻辑在 {@link MyFaceCameraHostView}。
 * <p>
 * 事件载荷统一为 {@code {detail: JSONObject}}，派发 onResult/result 与 onState/state 事件。
 */
public class MyFaceCameraComponent extends UniComponent<MyFaceCameraHostView> {

    private static final String TAG = "MyFaceCameraComponent";

    /** view 未就绪时缓存的外部配置，view 创建后应用。 */
    private JSONObject pendingConfig;

    public MyFaceCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData bean) {
        super(instance, parent, bean);
    }

    public MyFaceCameraComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData bean) {
        super(instance, parent, ref, bean);
    }

    @Override
    protected MyFaceCameraHostView initComponentHostView(@NonNull Context context) {
        MyFaceCameraHostView hostView = new MyFaceCameraHostView(context, this);
        // Applying the cached config before the view is returned lets early settings take effect
        // without another setConfig call. Clearing the cache keeps them from being applied twice.
        if (pendingConfig != null) {
            applyConfigTo(hostView, pendingConfig);
            pendingConfig = null;
        }
        return hostView;
    }

    /**
     * 属性 threshold：直接设置到 hostView。
     */
    @UniComponentProp(name = "threshold")
    public void setThreshold(float threshold) {
        // Unlike setConfig, a value set before the view exists is not cached and is lost.
        MyFaceCameraHostView hostView = getHostView();
        if (hostView != null) hostView.setThreshold(threshold);
    }

    @UniJSMethod(uiThread = true)
    public void setThresholdMethod(JSONObject config) {
        // The key check matters because getFloatValue returns 0 for a missing key, which would
        // otherwise set the threshold to 0.
        if (config != null && config.containsKey("threshold")) {
            setThreshold(config.getFloatValue("threshold"));
        }
    }

    /** 批量配置；view 未创建时先缓存。未知字段忽略。 */
    @UniJSMethod(uiThread = true)
    public void setConfig(JSONObject config) {
        if (config == null) return;
        MyFaceCameraHostView hostView = getHostView();
        if (hostView == null) {
            pendingConfig = config;
            return;
        }
        applyConfigTo(hostView, config);
    }

    private void applyConfigTo(@NonNull MyFaceCameraHostView hostView, @NonNull JSONObject config) {
        // The single threshold is used only when neither strongThreshold nor weakThreshold is
        // present. For example, {threshold: 0.6, strongThreshold: 0.8} sends only the strong
        // value.
        if (config.containsKey("threshold")
                && !config.containsKey("strongThreshold")
                && !config.containsKey("weakThreshold")) {
            hostView.setThreshold(config.getFloatValue("threshold"));
        }
        // Each of strongThreshold, weakThreshold and minGap is sent in its own setThresholds call,
        // with null in the other two positions.
        if (config.containsKey("strongThreshold")) {
            hostView.setThresholds(config.getFloatValue("strongThreshold"), null, null);
        }
        if (config.containsKey("weakThreshold")) {
            hostView.setThresholds(null, config.getFloatValue("weakThreshold"), null);
        }
        if (config.containsKey("minGap")) {
            hostView.setThresholds(null, null, config.getFloatValue("minGap"));
        }
        if (config.containsKey("analyzeIntervalMs")) {
            hostView.setAnalyzeIntervalMs(config.getLongValue("analyzeIntervalMs"));
        }
        if (config.containsKey("showFaceBox")) {
            hostView.setShowFaceBox(config.getBooleanValue("showFaceBox"));
        }
        if (config.containsKey("stopOnSuccess")) {
            hostView.setStopOnSuccess(config.getBooleanValue("stopOnSuccess"));
        }
        if (config.containsKey("previewShape")) {
            hostView.setPreviewShape(config.getString("previewShape"));
        }
        if (config.containsKey("overlayStyle")) {
            hostView.setOverlayStyle(config.getString("overlayStyle"));
        }
        if (config.containsKey("overlayGifPath")) {
            hostView.setOverlayGifPath(config.getString("overlayGifPath"));
        }
        if (config.containsKey("ttsEnabled")) {
            hostView.setTtsEnabled(config.getBooleanValue("ttsEnabled"));
        }
        if (config.containsKey("ttsVolume")) {
            // getInteger can return null when the key holds null, and that null is passed on
            // unchanged.
            hostView.setTtsVolume(config.getInteger("ttsVolume"));
        }
        if (config.containsKey("requireFrontal")) {
            hostView.setRequireFrontal(config.getBooleanValue("requireFrontal"));
        }
        if (config.containsKey("requireCompleteFace")) {
            hostView.setRequireCompleteFace(config.getBooleanValue("requireCompleteFace"));
        }
        // 任一角度字段出现即一并传入，未给出的为 null。
        Float yaw = config.containsKey("maxYawDeg") ? config.getFloatValue("maxYawDeg") : null;
        Float pitch = config.containsKey("maxPitchDeg") ? config.getFloatValue("maxPitchDeg") : null;
        Float roll = config.containsKey("maxRollDeg") ? config.getFloatValue("maxRollDeg") : null;
        if (yaw != null || pitch != null || roll != null) {
            hostView.setFrontalAngles(yaw, pitch, roll);
        }
        if (config.containsKey("successCooldownMs")) {
            hostView.setSuccessCooldownMs(config.getLongValue("successCooldownMs"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void speak(String text) {
        MyFaceCameraHostView hostView = getHostView();
        if (hostView != null && text != null) {
            hostView.speak(text);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setTtsEnabled(Boolean enabled) {
        MyFaceCameraHostView hostView = getHostView();
        // A null argument counts as false.
        if (hostView != null) hostView.setTtsEnabled(enabled != null && enabled);
    }

    @UniJSMethod(uiThread = true)
    public void setTtsVolume(Integer volume) {
        MyFaceCameraHostView hostView = getHostView();
        if (hostView != null) hostView.setTtsVolume(volume);
    }

    @UniJSMethod(uiThread = true)
    public void start() {
        MyFaceCameraHostView hostView = getHostView();
        if (hostView != null) hostView.startCamera();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        MyFaceCameraHostView hostView = getHostView();
        // stop releases the camera outright; start asks the view to start it again.
        if (hostView != null) hostView.releaseCamera();
    }

    /**
     * 依次派发 onResult、result 事件及全局事件 myFaceOnResult。
     */
    void dispatchSearchResult(Map<String, Object> detail) {
        Map<String, Object> params = buildParams(detail);
        try {
            Log.i(TAG, "fireEvent(onResult) begin detail=" + params.get("detail"));
            fireEvent("onResult", params);
            Log.i(TAG, "fireEvent(onResult) end");
        } catch (Throwable t) {
            Log.e(TAG, "fireEvent(onResult) failed", t);
        }
        try {
            fireEvent("result", params);
        } catch (Throwable ignore) {
        }
        try {
            // Without an SDK instance, the global event is skipped and only the component events
            // fire.
            if (mUniSDKInstance != null) {
                mUniSDKInstance.fireGlobalEventCallback("myFaceOnResult", params);
            }
        } catch (Throwable t) {
            Log.e(TAG, "fireGlobalEventCallback failed", t);
        }
    }

    /**
     * 依次派发 onState、state 事件及全局事件 myFaceOnState；异常均忽略。
     */
    void dispatchState(Map<String, Object> detail) {
        Map<String, Object> params = buildParams(detail);
        try {
            fireEvent("onState", params);
        } catch (Throwable ignore) {
        }
        try {
            // 别名事件
            fireEvent("state", params);
        } catch (Throwable ignore) {
        }
        try {
            if (mUniSDKInstance != null) {
                mUniSDKInstance.fireGlobalEventCallback("myFaceOnState", params);
            }
        } catch (Throwable ignore) {
        }
    }

    private static Map<String, Object> buildParams(Map<String, Object> detail) {
        JSONObject detailJson = new JSONObject();
        if (detail != null) {
            for (Map.Entry<String, Object> e : detail.entrySet()) {
                // Entries with null keys are dropped. Float values are widened to double, so 0.8f
                // arrives as 0.800000011920929, and every other value is stored unchanged.
                if (e.getKey() == null) continue;
                Object v = e.getValue();
                if (v instanceof Float) {
                    detailJson.put(e.getKey(), ((Float) v).doubleValue());
                } else {
                    detailJson.put(e.getKey(), v);
                }
            }
        }
        // The returned map always has a detail key, which holds an empty object when detail is
        // null.
        Map<String, Object> params = new HashMap<>();
        params.put("detail", detailJson);
        return params;
    }

    /**
     * Uses the instance context directly when it is itself a LifecycleOwner. Otherwise it
     * delegates the search to MyFaceCameraHostView.findLifecycleOwnerInContext. Returns null when
     * there is no instance or the lookup throws.
     */
    LifecycleOwner resolveCameraLifecycleOwner() {
        if (mUniSDKInstance == null) return null;
        try {
            Context ctx = mUniSDKInstance.getContext();
            if (ctx instanceof LifecycleOwner) {
                return (LifecycleOwner) ctx;
            }
            return MyFaceCameraHostView.findLifecycleOwnerInContext(ctx);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public void onActivityDestroy() {
        MyFaceCameraHostView hostView = getHostView();
        if (hostView != null) {
            // Releasing here frees the camera even when the page never called stop.
            hostView.releaseCamera();
        }
        super.onActivityDestroy();
    }
}
