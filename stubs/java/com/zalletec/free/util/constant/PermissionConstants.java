// Stand-in for the vendor "camerav3" camera plug-in (com.zalletec.free, served by no registry), written from CpComponent's calls.
package com.zalletec.free.util.constant;

import android.Manifest;

/**
 * 权限组与权限
 */
public final class PermissionConstants {

    private PermissionConstants() {
    }

    /** 权限组名得到其中的权限，单个权限原样返回 */
    public static String[] getPermissions(String permission) {
        switch (permission) {
            case Manifest.permission_group.CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case Manifest.permission_group.MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            default:
                return new String[]{permission};
        }
    }
}
