package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for DCloud's uni-app SDK: the page's description of a component (unused by the plug-in). */
public class AbsComponentData {
}
