// Stand-in for DCloud's uni-app runtime (AbsComponentData), written from the callers.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData<T> {
}
