/*
 * Public constants giving this module's identifier string and its numeric version.
 */
package com.huawei.hms.feature.dynamic.descriptors.huawei_module_mlkit_dsc;

public class ModuleDescriptor {
    public static final String MODULE_ID = "huawei_module_mlkit_dsc";
    public static final int MODULE_VERSION = 30700301;

    public ModuleDescriptor() {
    }
}
