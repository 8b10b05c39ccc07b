// Stand-in for DCloud's uni-app runtime (AbsVContainer), written from the callers.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer<T> {
}
