package io.dcloud.feature.uniapp.bridge;

/** Stand-in for DCloud's uni-app SDK: the JS callback a module method answers through. */
public interface UniJSCallback {
    void invoke(Object data);
}
