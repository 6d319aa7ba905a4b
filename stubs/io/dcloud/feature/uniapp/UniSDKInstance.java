package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for DCloud's uni-app SDK (the host that loads this plug-in; not served by any registry
 * here). One instance per page: it hands the plug-in an Android context and passes the events that
 * components and modules fire on to whoever plays the page.
 */
public class UniSDKInstance {

    /** What the page hears: a component's events and the global events, by name. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final Context context;
    private volatile EventListener listener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        fireEvent(eventName, params);
    }

    /** Delivers one event to the page; used by {@code UniComponent.fireEvent} as well. */
    public void fireEvent(String type, Map<String, Object> params) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(type, params);
        }
    }
}
