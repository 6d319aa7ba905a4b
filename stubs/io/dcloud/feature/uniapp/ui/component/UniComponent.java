package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * Stand-in for DCloud's uni-app SDK: base of a native component. The host creates the component,
 * then its view with {@link #createView()}, and forwards the page's lifecycle to it.
 */
public abstract class UniComponent<T extends View> {

    protected UniSDKInstance mUniSDKInstance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData bean) {
        this(instance, parent, 0, bean);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData bean) {
        this.mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** The host's part: builds the component's view on the instance's context. */
    public void createView() {
        hostView = initComponentHostView(mUniSDKInstance.getContext());
    }

    public T getHostView() {
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityDestroy() {
    }
}
