package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Stand-in for DCloud's uni-app SDK: base of a JS module; the host sets the instance after creating it. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
