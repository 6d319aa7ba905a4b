package io.dcloud.feature.uniapp.ui.component;

/** Stand-in for DCloud's uni-app SDK: the parent container of a component (unused by the plug-in). */
public class AbsVContainer {
}
